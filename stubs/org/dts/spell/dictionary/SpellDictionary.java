// Stand-in for org.dts.spell.dictionary.SpellDictionary of the spell-checking library (not served
// by any registry): a dictionary that knows its words and suggests near ones.
package org.dts.spell.dictionary;

import java.util.List;

/**
 * Implemented here by OpenOfficeSpellDictionary's edit-based word list.
 */
public interface SpellDictionary {

    /**
     * Whether the word is spelt right.
     */
    boolean isCorrect(String word);

    /**
     * Words of the dictionary near the given one, nearest first.
     */
    List getSuggestions(String word);
}
