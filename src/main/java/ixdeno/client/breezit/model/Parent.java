package ixdeno.client.breezit.model;

import java.util.List;

/**
 * A group of the expandable photo list (for example one year) with its entries; checking the
 * group is tracked separately from its children.
 */
public class Parent {

    private String name;
    private List<Child> children;
    private boolean checked;

    public String getName() {
        return name;
    }

    public List<Child> getChildren() {
        return children;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
