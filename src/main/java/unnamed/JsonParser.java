/*
 * Checks whether a byte array holds one complete JSON value, and reports each object member to a
 * listener as offsets into that array rather than as copied strings. parse resets the cursor pos
 * and the nesting counter depth, then runs a recursive descent in which each parse and expect
 * method either advances pos past what it matched and returns true, or restores pos and returns
 * false, so callers can try alternatives in turn. byteAt returns 0 past the end of the array, and
 * that 0 serves as the end-of-input marker throughout. Because pos and depth are instance fields,
 * concurrent parse calls on one instance would share them.
 */
package unnamed;

public final class JsonParser {
    /**
     * Offsets are half-open; keyStart points at the opening quote and keyEnd just past the closing
     * one, so a key range includes its quotes.
     */
    public static interface MemberListener {
        /**
         * メンバ(キー・値ペア)が見つかった場合に呼ばれます。
         * @param data 解析対象の文字列
         * @param keyStart キーの解析開始位置
         * @param keyEnd キーの終端から1つ後ろのデータの解析開始位置
         * @param valStart 値の解析開始位置
         * @param valEnd 値の終端から1つ後ろのデータの解析開始位置
         * @param level ネストのレベル
         */
        void onMember(byte data[], int keyStart, int keyEnd, int valStart, int valEnd, int level);
    }

    private final byte[] data;
    /**
     * pos is the next byte to read; depth counts objects entered but not yet closed, and is the
     * level that onMember receives.
     */
    int pos;
    int depth;

    public JsonParser(byte data[]) {
        this.data = data;
    }

    /**
     * Returns true only when a single value, with optional surrounding whitespace, fills the whole
     * array. For {"a":1} x the trailing check fails because x is not the end marker, though the
     * listener has already been called for a by then.
     */
    public final boolean parse(MemberListener listener) {
        pos = 0;
        depth = 0;
        skipWhitespace(); // 必須ではないがスキップ
        if (!parseValue(listener)) {
            return false;
        }
        skipWhitespace(); // 必須ではないがスキップ
        if (byteAt(pos) != 0) {
            return false;
        }

        return true;
    }

    private void skipWhitespace() {
        byte c;
        // Only space, tab, carriage return and line feed count as whitespace; the != 0 test stops
        // the loop at the end of data.
        while ((c = byteAt(pos)) != 0 && (c == 0x20 || c == 0x09 || c == 0x0D || c == 0x0A)) {
            pos++;
        }
    }

    private boolean parseValue(MemberListener listener) {
        final int start = pos;

        // Alternatives are tried in a fixed order: the literals false, null and true, then object,
        // array, number and finally string. Each failed attempt leaves pos at its own start.
        if (!(expectString(listener, "false")
                || expectString(listener, "null")
                || expectString(listener, "true"))) {
            // オブジェクト
            int mark = pos;
            boolean matched = false;
            // If the first member fails, matched stays true and the closing brace is looked for
            // next, which is how {} is accepted. A failure after a comma, or a missing brace,
            // rejects the object.
            if (expectChar(listener, '{')) {
                depth++;
                matched = true;
                if (parseMember(listener)) {
                    while (expectChar(listener, ',')) {
                        if (!parseMember(listener)) {
                            pos = mark;
                            matched = false;
                            break;
                        }
                    }
                }
                if (matched) {
                    if (expectChar(listener, '}')) {
                        // depth drops once the brace closes, so members of an enclosing object
                        // carry the enclosing level. In {"a":{"b":1}}, b arrives with level 2 and
                        // a with level 1, and b comes first because onMember fires only after a
                        // value is parsed.
                        depth--;
                    } else {
                        pos = mark;
                        matched = false;
                    }
                }
            } else {
                pos = mark;
            }
            if (!matched) {
                // 配列
                mark = pos;
                // Arrays mirror the object branch, with values in place of members, so [] is
                // accepted. They do not change depth, so in [{"a":1}] the member a is reported
                // with level 1, as if the array were absent.
                if (expectChar(listener, '[')) {
                    matched = true;
                    if (parseValue(listener)) {
                        while (expectChar(listener, ',')) {
                            if (!parseValue(listener)) {
                                pos = mark;
                                matched = false;
                                break;
                            }
                        }
                    }
                    if (matched && !expectChar(listener, ']')) {
                        pos = mark;
                        matched = false;
                    }
                } else {
                    pos = mark;
                }
                if (!matched) {
                    // 数値
                    final int numberStart = pos;
                    byte digit = byteAt(pos);
                    matched = true;
                    if (digit == 0x2D) {
                        pos++;
                    }
                    digit = byteAt(pos++);
                    switch (digit) {
                        // A leading 0 ends the integer part at once, so in 012 only the 0 is taken
                        // here and the 1 is left for the caller, which then fails.
                        case 0x30:
                            break;
                        default: // 1-9
                            if (0x31 <= /* [1-9] */ digit && digit <= 0x39) {
                                /* [0-9]* */
                                while (isDigit(byteAt(pos))) {
                                    pos++;
                                }
                                break;
                            }
                            matched = false;
                            pos = numberStart;
                    }
                    if (matched) {
                        byte ch = byteAt(pos);
                        if (ch == 0x2E) {
                            pos++;
                            /* [0-9] */
                            ch = byteAt(pos++);
                            // A dot must be followed by at least one digit; 1. fails the number
                            // branch and falls through to the string attempt.
                            if (0x30 > ch || ch > 0x39 /* [0-9] */) {
                                matched = false;
                                pos = numberStart;
                            } else {
                                /* [0-9]* */
                                while (isDigit(byteAt(pos))) {
                                    pos++;
                                }
                            }
                        }
                        if (matched) {
                            ch = byteAt(pos);
                            if (ch == 0x45 || ch == 0x65) {
                                /* [eE], [+-] */
                                pos++;
                                ch = byteAt(pos);
                                // The exponent's sign is optional: "1e+5" and "1e5" both match.
                                if (ch == 0x2D || ch == 0x2B) {
                                    pos++;
                                }
                                // At least one exponent digit is required, so 1e or 1e+ rejects
                                // the whole number and pos returns to numberStart.
                                if (!isDigit(byteAt(pos++))) {
                                    matched = false;
                                    pos = numberStart;
                                } else {
                                    /* [0-9]* */
                                    while (isDigit(byteAt(pos))) {
                                        pos++;
                                    }
                                }
                            }
                        }
                    }
                    // 文字列
                    if (!matched && !parseString(listener)) {
                        pos = start;
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private boolean parseMember(MemberListener listener) {
        final int start = pos;

        // keyStart is taken before parseString so the key range includes its quotes; valueStart
        // follows the colon and any whitespace that expectChar skipped.
        int keyStart = pos;
        if (parseString(listener)) {
            int keyEnd = pos;
            if (expectChar(listener, ':')) {
                int valueStart = pos;
                if (parseValue(listener)) {
                    // When the value is an object or array, the closing expectChar has already
                    // skipped trailing whitespace, so the value range can end with spaces.
                    int valueEnd = pos;
                    // A null listener is accepted, which turns parse into a pure syntax check.
                    if (listener != null) {
                        listener.onMember(data, keyStart, keyEnd, valueStart, valueEnd, depth);
                    }
                    return true;
                }
            }
        }
        pos = start;

        return false;
    }

    private boolean parseString(MemberListener listener) {
        final int start = pos;

        // 0x22 is the double quote. Bytes above 0x7F are negative in Java but non-zero, so UTF-8
        // text passes as ordinary bytes; a backslash consumes only itself and the single byte
        // after it.
        if (byteAt(pos++) == 0x22) {
            int charStart, ch;
            boolean ok;
            do {
                charStart = pos;
                ch = byteAt(pos);
                if (ch != 0 && ch != 0x22 && ch != 0x5C) {
                    pos++;
                    ok = true;
                } else if (byteAt(pos) != 0x5C) {
                    pos = charStart;
                    ok = false;
                } else {
                    // エスケープ: バックスラッシュの次の1バイトを読み飛ばす
                    pos++;
                    // A backslash as the final byte leaves the string unterminated, so the escape
                    // is undone and the closing-quote check below fails.
                    if (byteAt(pos++) == 0) {
                        pos = charStart;
                        ok = false;
                    } else {
                        ok = true;
                    }
                }
            } while (ok);
            if (byteAt(pos++) == 0x22) {
                return true;
            }
        }
        pos = start;

        return false;
    }

    private static boolean isDigit(byte b) {
        return 0x30 <= b && b <= 0x39; //[0-9]
    }

    private byte byteAt(int pos) {
        // Out-of-range reads return 0, which callers treat as end of input; a 0 byte inside the
        // array is treated the same way.
        if (pos < 0 || data.length <= pos) {
            return 0;
        }
        return data[pos];
    }

    private boolean expectChar(MemberListener listener, char x) {
        final int start = pos;

        skipWhitespace();
        // Whitespace is skipped on both sides, so tokens matched here need no separate whitespace
        // handling. Comparing a byte with a char works for the ASCII punctuation passed in.
        if (byteAt(pos++) == x) {
            skipWhitespace();
            return true;
        }
        pos = start;

        return false;
    }

    private boolean expectString(MemberListener listener, String string) {
        int n = 0;
        final int length = string.length();
        // Four bytes are always compared, and a fifth only when the literal has five characters.
        // pos and n rise together even on the failing comparison, so pos -= n restores the start:
        // for nul at the end of data, n reaches 4 and pos moves back 4.
        if (byteAt(pos++) == string.charAt(n++)
                && byteAt(pos++) == string.charAt(n++)
                && byteAt(pos++) == string.charAt(n++)
                && byteAt(pos++) == string.charAt(n++)
                && (length <= n || byteAt(pos++) == string.charAt(n++))) {
            return true;
        }
        pos -= n;

        return false;
    }
}
