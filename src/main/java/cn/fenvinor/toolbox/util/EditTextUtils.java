/*
 * Edits a TextView's text at the cursor like a key press: insertText adds a string and deleteText
 * removes one character, then each moves the selection past the change. For an EditText the
 * selection start picks the position; any other TextView is edited only at its end.
 */
package cn.fenvinor.toolbox.util;

import android.widget.EditText;
import android.widget.TextView;

public class EditTextUtils {

    public static void insertText(TextView textView, final String ch) {
        if (textView instanceof EditText) {
            EditText et = (EditText) textView;
            int index = et.getSelectionStart();
            String backup = et.getText().toString();
            // A selection start of 0 or below, including -1 when there is none, inserts at the
            // front.
            if (index <= 0) {
                et.setText(ch + backup);
                et.setSelection(ch.length());
            } else if (index < backup.length()) {
                String text = backup.substring(0, index) + ch + backup.substring(index);
                et.setText(text);
                et.setSelection(index + ch.length());
            } else {
                et.setText(backup + ch);
                et.setSelection(et.getText().length());
            }
        } else {
            textView.setText(textView.getText() + ch);
        }
    }

    public static void deleteText(TextView textView) {
        String backup = textView.getText().toString();
        if (backup.length() == 0) return;
        if (textView instanceof EditText) {
            EditText et = (EditText) textView;
            int index = et.getSelectionStart();
            if (index > 0) {
                if (index < backup.length()) {
                    // Removes the character before the cursor, so "abcd" with cursor 2 becomes
                    // "acd" with cursor 1; a cursor at 0 changes nothing.
                    String key = backup.substring(0, index - 1);
                    String text = key + backup.substring(index);
                    et.setText(text);
                    et.setSelection(key.length());
                } else {
                    String text = backup.substring(0, backup.length() - 1);
                    et.setText(text);
                    et.setSelection(text.length());
                }
            }
        } else {
            textView.setText(backup.substring(0, backup.length() - 1));
        }
    }
}
