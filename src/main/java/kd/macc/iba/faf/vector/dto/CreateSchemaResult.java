/*
 * Result of creating a vector store schema: the new schema's number, or an empty number when the
 * creation failed. The vector processors return it to the AI index and dimension sync lists.
 */
package kd.macc.iba.faf.vector.dto;

/**
 * 创建向量库 schema 的结果，失败时 schemaNumber 为空
 */
public class CreateSchemaResult {

    private final String schemaNumber;

    private CreateSchemaResult(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public static CreateSchemaResult success(String schemaNumber) {
        return new CreateSchemaResult(schemaNumber);
    }

    public static CreateSchemaResult fail() {
        return new CreateSchemaResult("");
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }
}
