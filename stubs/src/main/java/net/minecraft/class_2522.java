// Стенд-ин Minecraft: StringNbtReader (разбор SNBT: составные, списки, массивы [I;..], строки, числа с суффиксами).
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2522 {
    private final String s;
    private int i;

    private class_2522(String s) {
        this.s = s;
    }

    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 reader = new class_2522(snbt);
        class_2520 value = reader.value();
        reader.skipSpaces();
        if (!(value instanceof class_2487 compound) || reader.i != snbt.length()) throw reader.error("Expected a compound");
        return compound;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + i + ": " + s);
    }

    private void skipSpaces() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean take(char c) {
        skipSpaces();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!take(c)) throw error("Expected '" + c + "'");
    }

    private String string() throws CommandSyntaxException {
        skipSpaces();
        if (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
            char quote = s.charAt(i++);
            StringBuilder sb = new StringBuilder();
            while (i < s.length() && s.charAt(i) != quote) {
                // Any escaped character is kept as is, whereas vanilla accepts only an escaped
                // quote or backslash and rejects the rest.
                if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                sb.append(s.charAt(i++));
            }
            if (i >= s.length()) throw error("Unclosed string");
            i++;
            return sb.toString();
        }
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+:".indexOf(s.charAt(i)) >= 0)) i++;
        if (start == i) throw error("Expected a value");
        return s.substring(start, i);
    }

    private class_2520 value() throws CommandSyntaxException {
        skipSpaces();
        if (take('{')) {
            class_2487 compound = new class_2487();
            if (take('}')) return compound;
            do {
                String key = string();
                expect(':');
                compound.method_10566(key, value());
            } while (take(','));
            expect('}');
            return compound;
        }
        if (take('[')) {
            // Only int arrays are read. Vanilla also reads [B; byte arrays and [L; long arrays,
            // which here fail at the ';'.
            if (s.startsWith("I;", i)) {
                i += 2;
                java.util.List<Integer> ints = new java.util.ArrayList<>();
                if (!take(']')) {
                    do ints.add(Integer.parseInt(string())); while (take(','));
                    expect(']');
                }
                return new class_2487.Value((byte) 11, ints.stream().mapToInt(Integer::intValue).toArray());
            }
            class_2499 list = new class_2499();
            if (take(']')) return list;
            // Elements of different types are all kept, whereas vanilla rejects a list that mixes
            // types.
            do list.add(value()); while (take(','));
            expect(']');
            return list;
        }
        boolean quoted = s.charAt(i) == '"' || s.charAt(i) == '\'';
        String token = string();
        return quoted ? class_2519.method_23256(token) : scalar(token);
    }

    private static class_2520 scalar(String token) {
        if (token.equals("true") || token.equals("false")) return new class_2487.Value((byte) 1, (byte) (token.equals("true") ? 1 : 0));
        try {
            char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
            String digits = token.substring(0, token.length() - 1);
            switch (suffix) {
                case 'b': return new class_2487.Value((byte) 1, Byte.parseByte(digits));
                case 's': return new class_2487.Value((byte) 2, Short.parseShort(digits));
                case 'l': return new class_2487.Value((byte) 4, Long.parseLong(digits));
                case 'f': return new class_2487.Value((byte) 5, Float.parseFloat(digits));
                case 'd': return new class_2487.Value((byte) 6, Double.parseDouble(digits));
                default:
            }
            if (token.matches("-?\\d+")) return class_2497.method_23247(Integer.parseInt(token));
            if (token.matches("-?\\d*\\.\\d+")) return new class_2487.Value((byte) 6, Double.parseDouble(token));
        } catch (NumberFormatException ignored) {
        }
        return class_2519.method_23256(token);
    }
}
