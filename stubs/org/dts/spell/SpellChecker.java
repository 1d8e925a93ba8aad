// Stand-in for org.dts.spell.SpellChecker of the spell-checking library (not served by any
// registry): a checker over one dictionary.
package org.dts.spell;

import org.dts.spell.dictionary.SpellDictionary;

/**
 * Only keeps the dictionary; checks nothing.
 */
public class SpellChecker {

    private final SpellDictionary dictionary;

    public SpellChecker(SpellDictionary dictionary) {
        this.dictionary = dictionary;
    }
}
