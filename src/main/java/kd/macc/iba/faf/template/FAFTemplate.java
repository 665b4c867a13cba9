/*
 * A template that builds records from rows of values: the fields are named once (a nested
 * Object[] names the fields of an entry, its last element being the entry's key), then each
 * row of values, in the same positions (a nested Object[] holding the entry's rows), becomes one
 * record.
 */
package kd.macc.iba.faf.template;

public abstract class FAFTemplate {

    protected Object[] fields = new Object[0];

    /**
     * Builds one record from a row of values.
     */
    protected abstract void addRecord(Object[] values);

    /**
     * Collects the rows of values of a template.
     */
    public static class Builder {

        private final FAFDynamicObjectTemplate template;

        Builder(FAFDynamicObjectTemplate template) {
            this.template = template;
        }

        public Builder addValues(Object[] values) {
            template.addRecord(values);
            return this;
        }

        /**
         * The template holding every record built.
         */
        public FAFDynamicObjectTemplate finish() {
            return template;
        }
    }
}
