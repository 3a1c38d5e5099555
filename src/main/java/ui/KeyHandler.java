package ui;

/**
 * Multi-tap text entry for a TextInput: each press of the same number key
 * within a second cycles the last character through the key's letters.
 */
final class KeyHandler implements Runnable {
    private static final String[] KEY_LETTERS = {" ", ".,-'", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    private static final long CYCLE_MILLIS = 1000L;

    private final TextInput input;
    private int pendingKey;
    private int cycleIndex;
    private long lastPress;

    KeyHandler(TextInput input) {
        this.input = input;
    }

    /** Handles a number key; returns true when the text changed. */
    synchronized boolean keyPressed(int keyCode) {
        int digit = keyCode - '0';
        String choices = choicesFor(digit);
        if (choices.length() == 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (isComposing() && keyCode == pendingKey && now - lastPress < CYCLE_MILLIS) {
            cycleIndex = (cycleIndex + 1) % choices.length();
            input.deleteChar();
        } else {
            clearPending();
            if (input.length() >= input.maxLength) {
                return false;
            }
            cycleIndex = 0;
        }
        input.insertChar(choices.charAt(cycleIndex));
        lastPress = now;
        pendingKey = choices.length() > 1 ? keyCode : 0;
        if (pendingKey != 0) {
            new Thread(this).start();
        }
        return true;
    }

    private String choicesFor(int digit) {
        StringBuffer choices = new StringBuffer();
        String letters = KEY_LETTERS[digit];
        for (int i = 0; i < letters.length(); i++) {
            char c = letters.charAt(i);
            boolean letter = Character.isLowerCase(c);
            if ((letter && (input.inputMode & 2) != 0) || (!letter && c != ' ' && input.getAllowedChars().indexOf(c) >= 0)
                    || (c == ' ' && input.allowSpaces)) {
                choices.append(c);
            }
            if (letter && (input.inputMode & 1) != 0) {
                choices.append(Character.toUpperCase(c));
            }
        }
        if ((input.inputMode & 4) != 0 || input.getAllowedChars().indexOf((char) ('0' + digit)) >= 0) {
            choices.append((char) ('0' + digit));
        }
        return choices.toString();
    }

    /** True while the last character can still be changed by the same key. */
    synchronized boolean isComposing() {
        return pendingKey != 0;
    }

    /** Commits the character being composed. */
    synchronized void clearPending() {
        pendingKey = 0;
    }

    /** Commits the pending character once the cycle time has passed. */
    public void run() {
        try {
            Thread.sleep(CYCLE_MILLIS);
        } catch (InterruptedException e) {
        }
        synchronized (this) {
            if (pendingKey == 0 || System.currentTimeMillis() - lastPress < CYCLE_MILLIS) {
                return;
            }
            pendingKey = 0;
        }
        input.refreshIfFocused();
    }
}
