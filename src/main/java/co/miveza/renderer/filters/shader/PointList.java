/*
 * Formats a list of two-component vectors as brace-wrapped text, with entries joined by commas, a
 * line break after every fourth entry and a closing "};", so an empty list prints "{};".
 */
package co.miveza.renderer.filters.shader;

public class PointList extends VecList<Vec2> {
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
                // The index has already been advanced past the entry just written, so with five
                // points the break falls after the fourth comma.
                if (i % 4 == 0) {
                    builder.append("\n");
                }
            }
        }
        builder.append("};");

        return builder.toString();
    }
}
