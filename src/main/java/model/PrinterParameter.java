/*
 * Holds the description of one print job: a type string, a list of fixed commands, a list of
 * UnitEntity elements and an optional-command object. It only stores and returns these values.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class PrinterParameter {

    private String type;

    private List<String> fixedCommand;

    private List<UnitEntity> unit;

    private OptionalCommandEntity optionalCommand;

    /**
     * Creates the list on first use, so units can be added without calling setUnit first.
     */
    public void addUnit(UnitEntity unitEntity) {
        if (unit == null) {
            unit = new ArrayList<>();
        }
        unit.add(unitEntity);
    }

    public List<String> getFixedCommand() {
        return fixedCommand;
    }

    public OptionalCommandEntity getOptionalCommand() {
        return optionalCommand;
    }

    public String getType() {
        return type;
    }

    /**
     * Never returns null; the returned list is the stored one, so changes made to it change this
     * object.
     */
    public List<UnitEntity> getUnit() {
        if (unit == null) {
            unit = new ArrayList<>(20);
        }
        return unit;
    }

    public void setFixedCommand(List<String> fixedCommand) {
        this.fixedCommand = fixedCommand;
    }

    public void setOptionalCommand(OptionalCommandEntity optionalCommand) {
        this.optionalCommand = optionalCommand;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnit(List<UnitEntity> unit) {
        this.unit = unit;
    }
}
