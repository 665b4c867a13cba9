// Stands in for the platform's GroupProp: the group field of a basedata entity (a reference to its group entity).
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    /** The entity number of the group rows. */
    public String getGroupTableName() {
        return getBaseEntityId();
    }
}
