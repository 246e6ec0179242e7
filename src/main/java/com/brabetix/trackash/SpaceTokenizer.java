package com.brabetix.trackash;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Splits the text into words at spaces, so each word is completed on its own; a hashtag is
 * completed after its '#', as the suggestions hold the tags without it.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;
		while (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '#')
			i--;
		return i;
	}

	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		while (i < text.length() && text.charAt(i) != ' ')
			i++;
		return i;
	}

	public CharSequence terminateToken(CharSequence text) {
		if (text.length() > 0 && text.charAt(text.length() - 1) == ' ')
			return text;
		if (text instanceof Spanned) {
			SpannableString sp = new SpannableString(text + " ");
			TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
			return sp;
		}
		return text + " ";
	}
}
