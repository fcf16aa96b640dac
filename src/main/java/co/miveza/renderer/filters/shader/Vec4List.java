/*
 * Formats a list of four-component vectors as brace-wrapped text, with entries joined by commas, a
 * line break after every second entry and a closing "};", so an empty list prints "{};".
 */
package co.miveza.renderer.filters.shader;

public class Vec4List extends VecList<Vec4> {
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        int i = 0;
        while (i < size()) {
            builder.append(get(i).toString());
            i++;
            if (i < size()) {
                builder.append(",");
                if (i % 2 == 0) {
                    builder.append("\n");
                }
            }
        }
        builder.append("};");

        return builder.toString();
    }
}
