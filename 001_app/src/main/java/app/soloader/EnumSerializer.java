/*
 * Writes an enum as its ordinal number, or as its toString text when the WriteEnumUsingToString
 * bit is set in the writer's features.
 */
package app.soloader;

import java.lang.reflect.Type;

public final class EnumSerializer implements ObjectWriter {

    @Override
    public void write(final ApiRequest writer, final Object object, final Object fieldName, final Type fieldType) {
        JsonWriter out = writer.out;

        if ((out.features & WriterFeature.WriteEnumUsingToString.mask) != 0) {
            String name = ((Enum) object).toString();

            // With UseSingleQuotes set, the text goes through writeString; otherwise it goes
            // through write with a zero char and false.
            if ((out.features & WriterFeature.UseSingleQuotes.mask) != 0) {
                out.writeString(name);
            } else {
                out.write(name, (char) 0, false);
            }
        } else {
            out.writeInt(((Enum) object).ordinal());
        }
    }
}
