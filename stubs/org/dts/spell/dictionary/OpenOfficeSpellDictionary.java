// Stand-in for org.dts.spell.dictionary.OpenOfficeSpellDictionary of the spell-checking library
// (not served by any registry): reads an OpenOffice-format dictionary zip (a .dic word list and a
// .aff file) and suggests the words one or two edits away. Affix rules are not applied, so the
// word list holds every form in full.
package org.dts.spell.dictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The constructor reads the .aff file's SET charset and TRY letters before the .dic, because the
 * word list is decoded with that charset. All later lookups work on the resulting word set, and
 * suggestions are built from edits of the lower-cased word using the TRY letters.
 */
public class OpenOfficeSpellDictionary implements SpellDictionary {

    private static final int MAX_SUGGESTIONS = 10;

    private final Set<String> words = new HashSet<>();

    private Charset charset = StandardCharsets.ISO_8859_1;

    private String tryChars = "abcdefghijklmnopqrstuvwxyz"; //NO I18N

    /**
     * Reads the .aff and .dic entries of the zip and closes it. The flag is taken for the
     * library's signature; this stand-in has no use for it.
     */
    public OpenOfficeSpellDictionary(ZipFile zip, boolean flag) throws IOException {
        try (ZipFile in = zip) {
            ZipEntry aff = find(in, ".aff"); //NO I18N
            ZipEntry dic = find(in, ".dic"); //NO I18N
            if (dic == null) {
                throw new IOException("No .dic entry in " + in.getName()); //NO I18N
            }
            if (aff != null) {
                readAffixFile(in, aff);
            }
            readWords(in, dic);
        }
    }

    private static ZipEntry find(ZipFile zip, String suffix) {
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            if (entry.getName().endsWith(suffix)) {
                return entry;
            }
        }
        return null;
    }

    private void readAffixFile(ZipFile zip, ZipEntry entry) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.ISO_8859_1))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                String[] parts = line.trim().split("\\s+"); //NO I18N
                if (parts.length > 1 && "SET".equals(parts[0])) { //NO I18N
                    charset = Charset.forName(parts[1]);
                } else if (parts.length > 1 && "TRY".equals(parts[0])) { //NO I18N
                    tryChars = parts[1];
                }
            }
        }
        // TRY was read as ISO-8859-1, so its bytes are decoded again in the SET charset; without a
        // SET line the text stays unchanged.
        tryChars = new String(tryChars.getBytes(StandardCharsets.ISO_8859_1), charset);
    }

    private void readWords(ZipFile zip, ZipEntry entry) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), charset))) {
            r.readLine(); // the first line holds the number of words
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                int slash = line.indexOf('/');
                // Keeps only the text before '/', so "walk/DG" is stored as "walk".
                String word = (slash < 0 ? line : line.substring(0, slash)).trim();
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
    }

    /**
     * A word is right as listed; a capitalised or all-capital word also when its lower-case or
     * capitalised form is listed.
     */
    @Override
    public boolean isCorrect(String word) {
        if (words.contains(word)) {
            return true;
        }
        String lower = word.toLowerCase(Locale.ENGLISH);
        if (lower.equals(word)) {
            return false;
        }
        return words.contains(lower) || words.contains(capitalise(lower));
    }

    /**
     * The listed words one edit away (swapped, replaced, dropped or added letter, in that order),
     * or two edits away when none is one away; in the case of the given word.
     */
    @Override
    public List getSuggestions(String word) {
        String lower = word.toLowerCase(Locale.ENGLISH);
        Set<String> found = new LinkedHashSet<>();
        Set<String> near = edits(lower);
        for (String candidate : near) {
            addIfListed(found, candidate);
        }
        // The second round runs only when no word is one edit away, and it stops at ten finds
        // because it tries every edit of every edit.
        if (found.isEmpty()) {
            for (String candidate : near) {
                for (String further : edits(candidate)) {
                    addIfListed(found, further);
                    if (found.size() >= MAX_SUGGESTIONS) {
                        break;
                    }
                }
                if (found.size() >= MAX_SUGGESTIONS) {
                    break;
                }
            }
        }
        found.remove(lower);
        found.remove(word);
        List<String> suggestions = new ArrayList<>();
        // For example, "TEH" gets "THE" and "Teh" gets "The"; a single capital letter counts as
        // capitalised, not all-caps.
        boolean allCaps = word.length() > 1 && word.equals(word.toUpperCase(Locale.ENGLISH)) && !word.equals(lower);
        boolean capital = !word.isEmpty() && Character.isUpperCase(word.charAt(0));
        for (String s : found) {
            if (suggestions.size() >= MAX_SUGGESTIONS) {
                break;
            }
            suggestions.add(allCaps ? s.toUpperCase(Locale.ENGLISH) : capital ? capitalise(s) : s);
        }
        return suggestions;
    }

    private void addIfListed(Set<String> found, String candidate) {
        if (words.contains(candidate)) {
            found.add(candidate);
        } else if (words.contains(capitalise(candidate))) {
            found.add(capitalise(candidate));
        }
    }

    private Set<String> edits(String word) {
        Set<String> edits = new LinkedHashSet<>();
        for (int i = 0; i + 1 < word.length(); i++) {
            edits.add(word.substring(0, i) + word.charAt(i + 1) + word.charAt(i) + word.substring(i + 2));
        }
        for (int i = 0; i < word.length(); i++) {
            for (int t = 0; t < tryChars.length(); t++) {
                edits.add(word.substring(0, i) + tryChars.charAt(t) + word.substring(i + 1));
            }
        }
        for (int i = 0; i < word.length(); i++) {
            edits.add(word.substring(0, i) + word.substring(i + 1));
        }
        for (int i = 0; i <= word.length(); i++) {
            for (int t = 0; t < tryChars.length(); t++) {
                edits.add(word.substring(0, i) + tryChars.charAt(t) + word.substring(i));
            }
        }
        return edits;
    }

    private static String capitalise(String word) {
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
}
