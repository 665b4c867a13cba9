// Stands in for the platform's MulComboProp: a multi-choice field, its value ",v1,v2,".
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
