// Stands in for the platform's FunctionTypes: the functions a formula editor offers, with their XML form.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    private final List<String[]> functions = new ArrayList<>();

    /** Adds a function: its name, its group and how it is called. */
    private void addFunction(String name, String group, String syntax) {
        functions.add(new String[]{name, group, syntax});
    }

    /** The functions of conditions: text, number, date and null checks. */
    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        types.addFunction("ISNULL", "common", "ISNULL(field)");
        types.addFunction("LEN", "text", "LEN(text)");
        types.addFunction("SUBSTRING", "text", "SUBSTRING(text, start, length)");
        types.addFunction("ABS", "number", "ABS(number)");
        types.addFunction("ROUND", "number", "ROUND(number, digits)");
        types.addFunction("NOW", "date", "NOW()");
        types.addFunction("YEAR", "date", "YEAR(date)");
        types.addFunction("MONTH", "date", "MONTH(date)");
        return types;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String[] function : types.functions) {
            xml.append("<FunctionType Name=\"").append(escape(function[0]))
                    .append("\" Group=\"").append(escape(function[1]))
                    .append("\" Syntax=\"").append(escape(function[2])).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
