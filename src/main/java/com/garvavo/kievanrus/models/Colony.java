/*
 * Holds one colony's area, population, ownership, religion, custom name and colonization date. It
 * derives preparation and exploration times from the area and turns its state into an SQL UPDATE
 * statement for persistence through Savable. getNameTrans falls back to a localized title plus the
 * id when no local name is set. getUpdateString reads every field and uses getDateUpdate to write
 * an empty date when none is set. setReligionType depends on isColonized being set beforehand,
 * since a random religion replaces null only for a colonized colony.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.interfaces.Territory;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.RandomHelper;

import java.util.Date;
import java.util.Locale;

public class Colony implements Savable, Territory {

    private int id;
    private int area;
    private int population;
    private boolean isColonized;
    private int colonizedById;

    private ReligionType religionType;

    private Date dateColonized;
    private String nameLocal = "";

    public Colony(){}

    public Colony(int id, int area, int population, boolean isColonized, int colonizedById) {
        this.id = id;
        this.area = area;
        this.population = population;
        this.isColonized = isColonized;
        this.colonizedById = colonizedById;
    }

    /**
     * Prepare time is area divided by 3000, cut by 20% once the adventurism research is finished,
     * then truncated: area 9000 gives 3, or 2.4 truncated to 2 with the research.
     */
    public int getPrepareTime() {
        double result = area / 3000.0;
        if (BigResearchController.getInstance().isFinish(BigResearchType.COLONIZATION_ONE_ADVENTURISM)) {
            result *= 0.8;
        }
        return (int) result;
    }

    /**
     * Integer division truncates, so area 4999 gives 2 and any area below 2000 gives 0.
     */
    public int getExplorationTime() {
        return area / 2000;
    }

    @Override
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public int getArea() {
        return area;
    }
    public void setArea(int area) {
        this.area = area;
    }

    public int getPopulation() {
        return population;
    }
    public void setPopulation(int population) {
        this.population = population;
    }

    public boolean isColonized() {
        return isColonized;
    }
    public void setColonized(boolean colonized) {
        isColonized = colonized;
    }

    public int getColonizedById() {
        return colonizedById;
    }
    public void setColonizedBy(int colonizedById) {
        this.colonizedById = colonizedById;
    }

    public ReligionType getReligionType() {
        return religionType;
    }

    /**
     * When the colony is colonized and null is passed, a religion is drawn at random from all
     * ReligionType values; an uncolonized colony keeps null. Call setColonized first when both are
     * being set.
     */
    public void setReligionType(ReligionType religionType) {
        if (isColonized && religionType == null) {
            ReligionType[] types = ReligionType.values();
            // Bounds 0 and length - 1 are the first and last valid indexes of the values array.
            int index = RandomHelper.randomBetween(0, types.length - 1);
            religionType = types[index];
        }
        this.religionType = religionType;
    }

    public String getNameLocal() {
        return nameLocal;
    }

    public void setNameLocal(String nameLocal) {
        this.nameLocal = nameLocal;
    }

    @Override
    public String getNameTrans() {
        // An empty local name yields the localized colony title, a space and the id, e.g. the
        // title followed by " 7" for id 7.
        if (nameLocal.equals("")) {
            return GameEngineController.getString(R.string.title_colony).concat(" ").concat(String.valueOf(id));
        } else {
            return nameLocal;
        }
    }

    public void setDateColonized(Date dateColonized) {
        this.dateColonized = dateColonized;
    }

    public Date getDateColonized() {
        return dateColonized;
    }

    public String getDateText() {
        // Without a date the localized no-info text is shown in place of a formatted date.
        return this.dateColonized == null ? GameEngineController.getString(R.string.spy_report_no_info) : DateFormatHelper.formatDate(this.dateColonized);
    }

    private String getDateUpdate() {
        // An empty string keeps the quoted COLONIZATION_DATE value blank when no date exists.
        return this.dateColonized == null ? "" : DateFormatHelper.formatDateCountryUpdate(this.dateColonized);
    }

    @Override
    public String getUpdateString() {
        // Values are placed straight into the SQL text, so single quotes in the name become
        // asterisks to keep the quoted NAME literal intact. Locale.US fixes the number format, and
        // religionType is written through its toString, so null is written as the text null.
        return String.format(Locale.US, "UPDATE COLONY SET " +
                " AREA = %d, POPULATION = %d, COLONIZED_BY_ID = %d, RELIGION_TYPE = '%s', NAME = '%s', COLONIZATION_DATE = '%s'" +
                " WHERE COLONY_ID = %d",

                area, population, colonizedById, religionType, nameLocal.replace("'", "*"), getDateUpdate(), id
        );
    }
}
