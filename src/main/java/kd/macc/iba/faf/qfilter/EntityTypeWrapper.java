/*
 * The metadata of an entity by its number, answering whether the entity exists (its metadata can
 * be read) and which properties it has.
 */
package kd.macc.iba.faf.qfilter;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTypeWrapper {

    private static final Log logger = LogFactory.getLog(EntityTypeWrapper.class);

    private MainEntityType entityType;

    public EntityTypeWrapper(String entityNumber) {
        if (StringUtils.isNotBlank(entityNumber)) {
            try {
                this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            } catch (RuntimeException ex) {
                // An entity without metadata (e.g. a model table not yet created) is invalid.
                logger.info("faf: no metadata of entity " + entityNumber + ": " + ex.getMessage());
                this.entityType = null;
            }
        }
    }

    /**
     * True when the entity has metadata: a type with properties.
     */
    public boolean isEntityTypeValid() {
        return entityType != null && !entityType.getProperties().isEmpty();
    }

    public boolean containsProperty(String propertyName) {
        return isEntityTypeValid() && entityType.findProperty(propertyName) != null;
    }
}
