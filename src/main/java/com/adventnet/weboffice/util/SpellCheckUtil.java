/*
 * Finds misspelt words in editor content in two steps. filterWords turns markup into a plain list
 * of words. spellCheck then asks the dictionary about each word and returns the unknown ones, once
 * each. The only state is the dictionary given at construction, which both steps share.
 */
package com.adventnet.weboffice.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dts.spell.dictionary.SpellDictionary;

/**
 * Splits editor content into words and finds those the dictionary does not know.
 */
public class SpellCheckUtil {

    /**
     * Matches from a "<" to the next ">". An unclosed "<" matches nothing, so the letters after it
     * are read as words.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>"); //NO I18N

    /**
     * An apostrophe counts only between letters, so "don't" is one word and "'tis" gives "tis".
     * Digits and hyphens split words, so "e-mail" gives "e" and "mail".
     */
    private static final Pattern WORD = Pattern.compile("\\p{L}+(?:'\\p{L}+)*"); //NO I18N

    private final SpellDictionary dictionary;

    public SpellCheckUtil(SpellDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * The words of the content in order, with the markup tags left out. Entities are not decoded,
     * so "&amp;nbsp;" gives the word "nbsp".
     */
    public ArrayList filterWords(String content) {
        ArrayList words = new ArrayList();
        // Tags become a space rather than being removed, so "a<br>b" gives the two words "a" and
        // "b" rather than "ab".
        Matcher m = WORD.matcher(TAG.matcher(content).replaceAll(" ")); //NO I18N
        while (m.find()) {
            words.add(m.group());
        }
        return words;
    }

    /**
     * The misspelt words, each once in the order first met, each as a list whose element 0 is the
     * word.
     */
    public ArrayList spellCheck(ArrayList words) {
        // The dictionary is asked once per occurrence. The set drops repeats by exact string,
        // keeping first-met order, so "Teh" and "teh" are both reported.
        Set<String> bad = new LinkedHashSet<>();
        for (Object word : words) {
            // Every element must be a String; any other element throws ClassCastException.
            if (!dictionary.isCorrect((String) word)) {
                bad.add((String) word);
            }
        }
        ArrayList badWords = new ArrayList();
        for (String word : bad) {
            ArrayList entry = new ArrayList();
            entry.add(word);
            badWords.add(entry);
        }
        return badWords;
    }
}
