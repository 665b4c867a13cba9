// Stands in for the platform's Control: a control of a form by key, keeping its state and showing its changes through the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.ClientViewProxy;

public class Control {

    protected String key;
    protected IFormView view;
    protected IDataModel model;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        if (model == null && view != null) {
            return view.getModel();
        }
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Plays a click of the user: beforeClick may cancel it, then every click listener runs. */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
        return true;
    }

    /** Plays a click on an item (a toolbar button) of this control. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
        return true;
    }

    public boolean itemClick(String itemKey) {
        return itemClick(itemKey, itemKey);
    }

    /** Adds one printable line to what the view shows. */
    protected void addAction(String line) {
        if (view == null) {
            return;
        }
        Object proxy = view.getService(IClientViewProxy.class);
        if (proxy instanceof ClientViewProxy) {
            ((ClientViewProxy) proxy).addAction(line);
        }
    }
}
