package com.lordalor.models;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches an input for a "@word" being typed (a mention) and reports it for searching.
 */
public abstract class SearchWatcher implements TextWatcher
{
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        String text = s.toString();
        int cursor = start + count;

        // walk back from the cursor to the start of the word
        int wordStart = cursor;
        while (wordStart > 0 && !Character.isWhitespace(text.charAt(wordStart - 1)) && text.charAt(wordStart - 1) != '@')
        {
            wordStart--;
        }

        int atIndex = wordStart - 1;
        if (atIndex >= 0 && text.charAt(atIndex) == '@'
                && (atIndex == 0 || Character.isWhitespace(text.charAt(atIndex - 1))))
        {
            onSearch(text.substring(atIndex, cursor), atIndex, cursor, text);
        } else
        {
            onNothingToSearch();
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    /**
     * @param keyword  the "@word" before the cursor
     * @param start    index of the '@'
     * @param end      index just after the word (the cursor)
     * @param fullText the whole input
     */
    public abstract void onSearch(String keyword, int start, int end, String fullText);

    public abstract void onNothingToSearch();
}
