// Stands in for the platform's DateTimeProp: a date and time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
