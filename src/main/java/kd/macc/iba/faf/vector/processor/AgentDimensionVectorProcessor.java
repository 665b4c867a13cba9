/*
 * Creates the vector store repository and schema of a dimension vector configuration
 * (iba_dim_vector_config) and writes their ids back to the configuration. DimensionSynListPlugin
 * calls it before the dimension's members are synchronised.
 */
package kd.macc.iba.faf.vector.processor;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.vector.dto.CreateSchemaResult;
import vectorstore.VectorStore;

/**
 * 维度向量配置（iba_dim_vector_config）的知识库处理：为配置创建存储库（vectorid）和 schema（schemanumber）
 */
public class AgentDimensionVectorProcessor {

    private static final Log log = LogFactory.getLog(AgentDimensionVectorProcessor.class);

    /**
     * 创建知识库 schema，写回配置的 vectorid 与 schemanumber
     */
    public CreateSchemaResult createSchema(DynamicObject dimensionDy) {
        try {
            long repositoryId = dimensionDy.getLong("vectorid");
            if (repositoryId == 0L || !VectorStore.existsRepository(repositoryId)) {
                String name = StringUtils.isEmpty(dimensionDy.getString("fieldproperty"))
                        ? String.valueOf(dimensionDy.getPkValue()) : dimensionDy.getString("fieldproperty");
                repositoryId = VectorStore.createRepository(name);
            }
            String schemaNumber = VectorStore.createSchema(repositoryId, "iba_dim_vector_config_" + dimensionDy.getPkValue(),
                    Arrays.asList("id", "number", "name", "entity"));
            dimensionDy.set("vectorid", repositoryId);
            dimensionDy.set("schemanumber", schemaNumber);
            SaveServiceHelper.update(dimensionDy);
            return CreateSchemaResult.success(schemaNumber);
        } catch (Exception e) {
            log.error("create dimension schema failed", e);
            return CreateSchemaResult.fail();
        }
    }
}
