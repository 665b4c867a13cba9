// Stands in for the platform's ItemClassTypeProp: a field holding an entity number (the type of an item-class field).
package kd.bos.entity.property;

public class ItemClassTypeProp extends TextProp {
}
