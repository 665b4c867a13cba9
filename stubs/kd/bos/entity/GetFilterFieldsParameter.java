// Stands in for the platform's GetFilterFieldsParameter: which entity type filter columns are built for.
package kd.bos.entity;

public class GetFilterFieldsParameter {

    private final MainEntityType mainEntityType;

    public GetFilterFieldsParameter(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
