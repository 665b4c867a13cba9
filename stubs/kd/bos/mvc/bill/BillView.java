// Stands in for the platform's bill view: a form view over one bill or basedata row.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
}
