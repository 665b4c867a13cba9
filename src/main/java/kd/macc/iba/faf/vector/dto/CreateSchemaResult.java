package kd.macc.iba.faf.vector.dto;

/**
 * 创建向量库 schema 的结果，失败时 schemaNumber 为空
 */
public class CreateSchemaResult {

    private boolean success;
    private String schemaNumber;
    private Long repositoryId;
    private String message;

    public static CreateSchemaResult success(Long repositoryId, String schemaNumber) {
        CreateSchemaResult result = new CreateSchemaResult();
        result.setSuccess(true);
        result.setRepositoryId(repositoryId);
        result.setSchemaNumber(schemaNumber);
        return result;
    }

    public static CreateSchemaResult fail(String message) {
        CreateSchemaResult result = new CreateSchemaResult();
        result.setSuccess(false);
        result.setSchemaNumber("");
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
