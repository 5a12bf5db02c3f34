/*
 * Keeps three Cell instances, created once in the constructor and never replaced, and hands them
 * out by getter or by a 1-based id.
 */
package com.garvavo.kievanrus.models;

public class SaveResourceToolbar {
    private Cell firstCell, secondCell, thirdCell;

    public SaveResourceToolbar(){
        this.firstCell = new Cell();
        this.secondCell = new Cell();
        this.thirdCell = new Cell();
    }

    public Cell getFirstCell() {
        return firstCell;
    }

    public Cell getSecondCell() {
        return secondCell;
    }

    public Cell getThirdCell() {
        return thirdCell;
    }

    /**
     * The default label sits with case 1, so any id other than 2 or 3, such as 0 or 4, returns the
     * first cell.
     */
    public Cell getCell(int id){
        switch(id){
            default:
            case 1:
                return firstCell;
            case 2:
                return secondCell;
            case 3:
                return thirdCell;
        }
    }
}
