package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The setting for sheet protection.
 */
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class ProtectionOption {
    /**
     * Indicates whether the user can select the locked cells.
     */
    private Boolean allowSelectLockedCells;

    /**
     * Indicates whether user can select the unlocked cells.
     */
    private Boolean allowSelectUnlockedCells;

    /**
     * Indicates whether user can sort.
     */
    private Boolean allowSort;

    /**
     * Indicates whether user can filter data.
     */
    private Boolean allowFilter;

    /**
     * Indicates whether user can edit floating objects, such as floating pictures and chart.
     */
    private Boolean allowEditObjects;

    /**
     * Indicates whether user can resize rows.
     */
    private Boolean allowResizeRows;

    /**
     * Indicates whether user can resize columns.
     */
    private Boolean allowResizeColumns;

    /**
     * @return the allowSelectLockedCells
     */
    public Boolean getAllowSelectLockedCells() {
        // All flags are boxed so an unset option stays null; with NON_DEFAULT inclusion a null
        // flag is left out of the JSON instead of being written as false.
        return allowSelectLockedCells;
    }

    /**
     * @param allowSelectLockedCells the allowSelectLockedCells to set
     */
    public void setAllowSelectLockedCells(Boolean allowSelectLockedCells) {
        // Passing null clears the option so it is omitted from the serialized protection settings.
        this.allowSelectLockedCells = allowSelectLockedCells;
    }

    /**
     * @return the allowSelectUnlockedCells
     */
    public Boolean getAllowSelectUnlockedCells() {
        return allowSelectUnlockedCells;
    }

    /**
     * @param allowSelectUnlockedCells the allowSelectUnlockedCells to set
     */
    public void setAllowSelectUnlockedCells(Boolean allowSelectUnlockedCells) {
        this.allowSelectUnlockedCells = allowSelectUnlockedCells;
    }

    /**
     * @return the allowSort
     */
    public Boolean getAllowSort() {
        return allowSort;
    }

    /**
     * @param allowSort the allowSort to set
     */
    public void setAllowSort(Boolean allowSort) {
        this.allowSort = allowSort;
    }

    /**
     * @return the allowFilter
     */
    public Boolean getAllowFilter() {
        return allowFilter;
    }

    /**
     * @param allowFilter the allowFilter to set
     */
    public void setAllowFilter(Boolean allowFilter) {
        this.allowFilter = allowFilter;
    }

    /**
     * @return the allowEditObjects
     */
    public Boolean getAllowEditObjects() {
        return allowEditObjects;
    }

    /**
     * @param allowEditObjects the allowEditObjects to set
     */
    public void setAllowEditObjects(Boolean allowEditObjects) {
        this.allowEditObjects = allowEditObjects;
    }

    /**
     * @return the allowResizeRows
     */
    public Boolean getAllowResizeRows() {
        return allowResizeRows;
    }

    /**
     * @param allowResizeRows the allowResizeRows to set
     */
    public void setAllowResizeRows(Boolean allowResizeRows) {
        this.allowResizeRows = allowResizeRows;
    }

    /**
     * @return the allowResizeColumns
     */
    public Boolean getAllowResizeColumns() {
        return allowResizeColumns;
    }

    /**
     * @param allowResizeColumns the allowResizeColumns to set
     */
    public void setAllowResizeColumns(Boolean allowResizeColumns) {
        this.allowResizeColumns = allowResizeColumns;
    }
}
