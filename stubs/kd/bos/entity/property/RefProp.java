// Stands in for the platform's RefProp: a reference to a row of another entity.
package kd.bos.entity.property;

public class RefProp extends BasedataProp {
}
