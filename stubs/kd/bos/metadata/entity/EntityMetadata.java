// Stands in for the platform's EntityMetadata: an entity's metadata (number and name).
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
}
