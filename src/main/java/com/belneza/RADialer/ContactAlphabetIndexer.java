package com.belneza.RADialer;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

/**
 * Alphabet indexer for the contacts list. The alphabet (search_alphabet_table) starts with a
 * blank section; names that do not start with a letter (digits, symbols, empty names) belong to
 * that blank section and sort before every letter, which matches the list's COLLATE LOCALIZED
 * order. Letters are compared by the base indexer, so case and accents are ignored.
 */
public class ContactAlphabetIndexer extends AlphabetIndexer {

	public ContactAlphabetIndexer(Cursor cursor, int sortedColumnIndex, String alphabet) {
		super(cursor, sortedColumnIndex, alphabet);
	}

	/**
	 * Same contract as the base method: negative when the name's first letter comes before the
	 * section letter, 0 when the name belongs to that section, positive when it comes after.
	 */
	@Override
	protected int compare(String word, String letter) {
		boolean wordBlank = !startsWithLetter(word);
		boolean letterBlank = letter == null || letter.trim().length() == 0;
		if (wordBlank || letterBlank) {
			if (wordBlank == letterBlank) {
				return 0;
			}
			return wordBlank ? -1 : 1;
		}
		return super.compare(word.trim(), letter);
	}

	private static boolean startsWithLetter(String word) {
		if (word == null) {
			return false;
		}
		String trimmed = word.trim();
		return trimmed.length() > 0 && Character.isLetter(trimmed.codePointAt(0));
	}
}
