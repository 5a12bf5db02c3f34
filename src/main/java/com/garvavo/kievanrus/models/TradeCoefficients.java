/*
 * Holds one set of trade coefficients and turns it into an SQL UPDATE statement for the
 * TRADE_COEFFICIENTS table. The set is a BigDecimal buy value and a BigDecimal sell value per
 * good, plus an integer id. Values enter through the setters. getUpdateString reads every
 * coefficient back through its getter, inlines each one as a quoted text literal, logs the
 * statement and returns it. Nothing here talks to a database; the class only builds text. Set the
 * coefficients before calling getUpdateString, because an unset field is written into the
 * statement as the word null.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.utils.KievanLog;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Mutable bean that implements Savable. It does no validation and defines no equals or hashCode,
 * and each field is reached only through its getter and setter pair.
 */
public class TradeCoefficients implements Savable {
	
	/**
	 * The no-argument constructor leaves every coefficient null and id at zero. A coefficient
	 * never set afterwards reaches the database as the quoted text 'null'.
	 */
	public TradeCoefficients() {}

	/**
	 * Identifier with a plain getter and setter. It is not among the values that getUpdateString
	 * writes.
	 */
	private int id;

	/**
	 * Twenty-three buy coefficients, one per good. Each field maps to the column named after the
	 * good in upper case plus _BUY_COEFF, so ironBuyCoeff maps to IRON_BUY_COEFF. BigDecimal keeps
	 * decimal fractions such as 0.1 exact instead of rounding them to binary as double would.
	 */
	private BigDecimal ironBuyCoeff;
	private BigDecimal copperBuyCoeff;
	private BigDecimal plumbumBuyCoeff;
	private BigDecimal woodBuyCoeff;
	private BigDecimal stoneBuyCoeff;
	private BigDecimal shieldsBuyCoeff;
	private BigDecimal helmetsBuyCoeff;
	private BigDecimal shipsBuyCoeff;
	private BigDecimal bowsBuyCoeff;
	private BigDecimal spearsBuyCoeff;
	private BigDecimal swordsBuyCoeff;
	private BigDecimal saltBuyCoeff;
	private BigDecimal clothesBuyCoeff;
	private BigDecimal hatsBuyCoeff;
	private BigDecimal furBuyCoeff;
	private BigDecimal breadBuyCoeff;
	private BigDecimal meatBuyCoeff;
	private BigDecimal wheatBuyCoeff;
	private BigDecimal horsesBuyCoeff;
	private BigDecimal cowsBuyCoeff;
	private BigDecimal incenseBuyCoeff;
	private BigDecimal sheepsBuyCoeff;
	private BigDecimal flourBuyCoeff;

	/**
	 * Twenty-three sell coefficients covering the same goods in the same declaration order as the
	 * buy list. Each maps to the column named after the good plus _SELL_COEFF. A good added to one
	 * list needs a matching field in the other, because getUpdateString writes both sides for
	 * every good.
	 */
	private BigDecimal ironSellCoeff;
	private BigDecimal copperSellCoeff;
	private BigDecimal plumbumSellCoeff;
	private BigDecimal woodSellCoeff;
	private BigDecimal stoneSellCoeff;
	private BigDecimal shieldsSellCoeff;
	private BigDecimal helmetsSellCoeff;
	private BigDecimal shipsSellCoeff;
	private BigDecimal bowsSellCoeff;
	private BigDecimal spearsSellCoeff;
	private BigDecimal swordsSellCoeff;
	private BigDecimal saltSellCoeff;
	private BigDecimal clothesSellCoeff;
	private BigDecimal hatsSellCoeff;
	private BigDecimal furSellCoeff;
	private BigDecimal breadSellCoeff;
	private BigDecimal meatSellCoeff;
	private BigDecimal wheatSellCoeff;
	private BigDecimal horsesSellCoeff;
	private BigDecimal cowsSellCoeff;
	private BigDecimal incenseSellCoeff;
	private BigDecimal sheepsSellCoeff;
	private BigDecimal flourSellCoeff;

	/**
	 * The id accessors copy the int in and out with no range check, so zero and negative values
	 * are kept as given.
	 */
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * The buy-side accessors store and return the given reference unchanged. A setter accepts
	 * null, negative values and any scale. BigDecimal is immutable, so a shared reference cannot
	 * alter the stored coefficient.
	 */
	public BigDecimal getIronBuyCoeff() {
		return ironBuyCoeff;
	}
	public void setIronBuyCoeff(BigDecimal ironBuyCoeff) {
		this.ironBuyCoeff = ironBuyCoeff;
	}
	public BigDecimal getCopperBuyCoeff() {
		return copperBuyCoeff;
	}
	public void setCopperBuyCoeff(BigDecimal copperBuyCoeff) {
		this.copperBuyCoeff = copperBuyCoeff;
	}
	public BigDecimal getPlumbumBuyCoeff() {
		return plumbumBuyCoeff;
	}
	public void setPlumbumBuyCoeff(BigDecimal plumbumBuyCoeff) {
		this.plumbumBuyCoeff = plumbumBuyCoeff;
	}
	public BigDecimal getWoodBuyCoeff() {
		return woodBuyCoeff;
	}
	public void setWoodBuyCoeff(BigDecimal woodBuyCoeff) {
		this.woodBuyCoeff = woodBuyCoeff;
	}
	public BigDecimal getStoneBuyCoeff() {
		return stoneBuyCoeff;
	}
	public void setStoneBuyCoeff(BigDecimal stoneBuyCoeff) {
		this.stoneBuyCoeff = stoneBuyCoeff;
	}
	public BigDecimal getShieldsBuyCoeff() {
		return shieldsBuyCoeff;
	}
	public void setShieldsBuyCoeff(BigDecimal shieldsBuyCoeff) {
		this.shieldsBuyCoeff = shieldsBuyCoeff;
	}
	public BigDecimal getHelmetsBuyCoeff() {
		return helmetsBuyCoeff;
	}
	public void setHelmetsBuyCoeff(BigDecimal helmetsBuyCoeff) {
		this.helmetsBuyCoeff = helmetsBuyCoeff;
	}
	public BigDecimal getShipsBuyCoeff() {
		return shipsBuyCoeff;
	}
	public void setShipsBuyCoeff(BigDecimal shipsBuyCoeff) {
		this.shipsBuyCoeff = shipsBuyCoeff;
	}
	public BigDecimal getBowsBuyCoeff() {
		return bowsBuyCoeff;
	}
	public void setBowsBuyCoeff(BigDecimal bowsBuyCoeff) {
		this.bowsBuyCoeff = bowsBuyCoeff;
	}
	public BigDecimal getSpearsBuyCoeff() {
		return spearsBuyCoeff;
	}
	public void setSpearsBuyCoeff(BigDecimal spearsBuyCoeff) {
		this.spearsBuyCoeff = spearsBuyCoeff;
	}
	public BigDecimal getSwordsBuyCoeff() {
		return swordsBuyCoeff;
	}
	public void setSwordsBuyCoeff(BigDecimal swordsBuyCoeff) {
		this.swordsBuyCoeff = swordsBuyCoeff;
	}
	public BigDecimal getSaltBuyCoeff() {
		return saltBuyCoeff;
	}
	public void setSaltBuyCoeff(BigDecimal saltBuyCoeff) {
		this.saltBuyCoeff = saltBuyCoeff;
	}
	public BigDecimal getClothesBuyCoeff() {
		return clothesBuyCoeff;
	}
	public void setClothesBuyCoeff(BigDecimal clothesBuyCoeff) {
		this.clothesBuyCoeff = clothesBuyCoeff;
	}
	public BigDecimal getHatsBuyCoeff() {
		return hatsBuyCoeff;
	}
	public void setHatsBuyCoeff(BigDecimal hatsBuyCoeff) {
		this.hatsBuyCoeff = hatsBuyCoeff;
	}
	public BigDecimal getFurBuyCoeff() {
		return furBuyCoeff;
	}
	public void setFurBuyCoeff(BigDecimal furBuyCoeff) {
		this.furBuyCoeff = furBuyCoeff;
	}
	public BigDecimal getBreadBuyCoeff() {
		return breadBuyCoeff;
	}
	public void setBreadBuyCoeff(BigDecimal breadBuyCoeff) {
		this.breadBuyCoeff = breadBuyCoeff;
	}
	public BigDecimal getMeatBuyCoeff() {
		return meatBuyCoeff;
	}
	public void setMeatBuyCoeff(BigDecimal meatBuyCoeff) {
		this.meatBuyCoeff = meatBuyCoeff;
	}
	public BigDecimal getWheatBuyCoeff() {
		return wheatBuyCoeff;
	}
	public void setWheatBuyCoeff(BigDecimal wheatBuyCoeff) {
		this.wheatBuyCoeff = wheatBuyCoeff;
	}
	public BigDecimal getHorsesBuyCoeff() {
		return horsesBuyCoeff;
	}
	public void setHorsesBuyCoeff(BigDecimal horsesBuyCoeff) {
		this.horsesBuyCoeff = horsesBuyCoeff;
	}
	public BigDecimal getCowsBuyCoeff() {
		return cowsBuyCoeff;
	}
	public void setCowsBuyCoeff(BigDecimal cowsBuyCoeff) {
		this.cowsBuyCoeff = cowsBuyCoeff;
	}
	public BigDecimal getIncenseBuyCoeff() {
		return incenseBuyCoeff;
	}
	public void setIncenseBuyCoeff(BigDecimal incenseBuyCoeff) {
		this.incenseBuyCoeff = incenseBuyCoeff;
	}
	public BigDecimal getSheepsBuyCoeff() {
		return sheepsBuyCoeff;
	}
	public void setSheepsBuyCoeff(BigDecimal sheepsBuyCoeff) {
		this.sheepsBuyCoeff = sheepsBuyCoeff;
	}
	/**
	 * flour is declared last among the buy fields but appears fifteenth in the UPDATE column list.
	 * Only the column order in getUpdateString decides where each value lands.
	 */
	public BigDecimal getFlourBuyCoeff() {
		return flourBuyCoeff;
	}
	public void setFlourBuyCoeff(BigDecimal flourBuyCoeff) {
		this.flourBuyCoeff = flourBuyCoeff;
	}
	/**
	 * The sell-side accessors mirror the buy side: there is no check, and null is stored as given.
	 * The fields they expose pair one-to-one with the *_SELL_COEFF columns.
	 */
	public BigDecimal getIronSellCoeff() {
		return ironSellCoeff;
	}
	public void setIronSellCoeff(BigDecimal ironSellCoeff) {
		this.ironSellCoeff = ironSellCoeff;
	}
	public BigDecimal getCopperSellCoeff() {
		return copperSellCoeff;
	}
	public void setCopperSellCoeff(BigDecimal copperSellCoeff) {
		this.copperSellCoeff = copperSellCoeff;
	}
	public BigDecimal getPlumbumSellCoeff() {
		return plumbumSellCoeff;
	}
	public void setPlumbumSellCoeff(BigDecimal plumbumSellCoeff) {
		this.plumbumSellCoeff = plumbumSellCoeff;
	}
	public BigDecimal getWoodSellCoeff() {
		return woodSellCoeff;
	}
	public void setWoodSellCoeff(BigDecimal woodSellCoeff) {
		this.woodSellCoeff = woodSellCoeff;
	}
	public BigDecimal getStoneSellCoeff() {
		return stoneSellCoeff;
	}
	public void setStoneSellCoeff(BigDecimal stoneSellCoeff) {
		this.stoneSellCoeff = stoneSellCoeff;
	}
	public BigDecimal getShieldsSellCoeff() {
		return shieldsSellCoeff;
	}
	public void setShieldsSellCoeff(BigDecimal shieldsSellCoeff) {
		this.shieldsSellCoeff = shieldsSellCoeff;
	}
	public BigDecimal getHelmetsSellCoeff() {
		return helmetsSellCoeff;
	}
	public void setHelmetsSellCoeff(BigDecimal helmetsSellCoeff) {
		this.helmetsSellCoeff = helmetsSellCoeff;
	}
	public BigDecimal getShipsSellCoeff() {
		return shipsSellCoeff;
	}
	public void setShipsSellCoeff(BigDecimal shipsSellCoeff) {
		this.shipsSellCoeff = shipsSellCoeff;
	}
	public BigDecimal getBowsSellCoeff() {
		return bowsSellCoeff;
	}
	public void setBowsSellCoeff(BigDecimal bowsSellCoeff) {
		this.bowsSellCoeff = bowsSellCoeff;
	}
	public BigDecimal getSpearsSellCoeff() {
		return spearsSellCoeff;
	}
	public void setSpearsSellCoeff(BigDecimal spearsSellCoeff) {
		this.spearsSellCoeff = spearsSellCoeff;
	}
	public BigDecimal getSwordsSellCoeff() {
		return swordsSellCoeff;
	}
	public void setSwordsSellCoeff(BigDecimal swordsSellCoeff) {
		this.swordsSellCoeff = swordsSellCoeff;
	}
	public BigDecimal getSaltSellCoeff() {
		return saltSellCoeff;
	}
	public void setSaltSellCoeff(BigDecimal saltSellCoeff) {
		this.saltSellCoeff = saltSellCoeff;
	}
	public BigDecimal getClothesSellCoeff() {
		return clothesSellCoeff;
	}
	public void setClothesSellCoeff(BigDecimal clothesSellCoeff) {
		this.clothesSellCoeff = clothesSellCoeff;
	}
	public BigDecimal getHatsSellCoeff() {
		return hatsSellCoeff;
	}
	public void setHatsSellCoeff(BigDecimal hatsSellCoeff) {
		this.hatsSellCoeff = hatsSellCoeff;
	}
	public BigDecimal getFurSellCoeff() {
		return furSellCoeff;
	}
	public void setFurSellCoeff(BigDecimal furSellCoeff) {
		this.furSellCoeff = furSellCoeff;
	}
	public BigDecimal getBreadSellCoeff() {
		return breadSellCoeff;
	}
	public void setBreadSellCoeff(BigDecimal breadSellCoeff) {
		this.breadSellCoeff = breadSellCoeff;
	}
	public BigDecimal getMeatSellCoeff() {
		return meatSellCoeff;
	}
	public void setMeatSellCoeff(BigDecimal meatSellCoeff) {
		this.meatSellCoeff = meatSellCoeff;
	}
	public BigDecimal getWheatSellCoeff() {
		return wheatSellCoeff;
	}
	public void setWheatSellCoeff(BigDecimal wheatSellCoeff) {
		this.wheatSellCoeff = wheatSellCoeff;
	}
	public BigDecimal getHorsesSellCoeff() {
		return horsesSellCoeff;
	}
	public void setHorsesSellCoeff(BigDecimal horsesSellCoeff) {
		this.horsesSellCoeff = horsesSellCoeff;
	}
	public BigDecimal getCowsSellCoeff() {
		return cowsSellCoeff;
	}
	public void setCowsSellCoeff(BigDecimal cowsSellCoeff) {
		this.cowsSellCoeff = cowsSellCoeff;
	}
	public BigDecimal getIncenseSellCoeff() {
		return incenseSellCoeff;
	}
	public void setIncenseSellCoeff(BigDecimal incenseSellCoeff) {
		this.incenseSellCoeff = incenseSellCoeff;
	}
	public BigDecimal getSheepsSellCoeff() {
		return sheepsSellCoeff;
	}
	public void setSheepsSellCoeff(BigDecimal sheepsSellCoeff) {
		this.sheepsSellCoeff = sheepsSellCoeff;
	}
	public BigDecimal getFlourSellCoeff() {
		return flourSellCoeff;
	}
	/**
	 * Like every setter, this one only replaces the field. The new value reaches the statement
	 * text the next time getUpdateString is called.
	 */
	public void setFlourSellCoeff(BigDecimal flourSellCoeff) {
		this.flourSellCoeff = flourSellCoeff;
	}

	/**
	 * Implements the Savable method by building a single UPDATE that assigns all forty-six
	 * coefficient columns, twenty-three buy and then twenty-three sell. Each getter result goes
	 * through String.valueOf, which calls BigDecimal.toString, or yields the text null when the
	 * field is null. That text is placed inside single quotes, so the database receives every
	 * value as a string literal. toString can use exponent form: a value created from 1E+3 is
	 * written as '1E+3', while 1.25 is written as '1.25'.
	 */
	@Override
	public String getUpdateString() {
		// Placeholders are filled by position, so the arguments below must follow the column order
		// exactly. That order is bows to swords, then copper to wood, then bread to wheat,
		// alphabetical within each run, and it differs from the field declaration order. There are
		// forty-six placeholders and forty-six arguments. Adding or moving a column means changing
		// both lists at the same index. For example, with bowsBuyCoeff set to 1.25 the first
		// assignment reads BOWS_BUY_COEFF = '1.25'. Locale.US is passed to String.format, but
		// every argument is already a String, so no number is formatted here.
		String query = String.format(Locale.US,"UPDATE TRADE_COEFFICIENTS SET " + " BOWS_BUY_COEFF = '%s'," +
				" HELMETS_BUY_COEFF = '%s', SHIELDS_BUY_COEFF = '%s', SHIPS_BUY_COEFF = '%s'," +
				" SPEARS_BUY_COEFF = '%s', SWORDS_BUY_COEFF = '%s', COPPER_BUY_COEFF = '%s'," +
				" IRON_BUY_COEFF = '%s', PLUMBUM_BUY_COEFF = '%s', STONE_BUY_COEFF = '%s'," +
				" WOOD_BUY_COEFF = '%s', BREAD_BUY_COEFF = '%s', CLOTHES_BUY_COEFF = '%s'," +
				" COWS_BUY_COEFF = '%s', FLOUR_BUY_COEFF = '%s', FUR_BUY_COEFF = '%s'," +
				" HATS_BUY_COEFF = '%s', HORSES_BUY_COEFF = '%s', INCENSE_BUY_COEFF = '%s'," +
				" MEAT_BUY_COEFF = '%s', SALT_BUY_COEFF = '%s', SHEEPS_BUY_COEFF = '%s'," +
				" WHEAT_BUY_COEFF = '%s', BOWS_SELL_COEFF = '%s', HELMETS_SELL_COEFF = '%s'," +
				" SHIELDS_SELL_COEFF = '%s', SHIPS_SELL_COEFF = '%s', SPEARS_SELL_COEFF = '%s'," +
				" SWORDS_SELL_COEFF = '%s', COPPER_SELL_COEFF = '%s', IRON_SELL_COEFF = '%s'," +
				" PLUMBUM_SELL_COEFF = '%s', STONE_SELL_COEFF = '%s', WOOD_SELL_COEFF = '%s'," +
				" BREAD_SELL_COEFF = '%s', CLOTHES_SELL_COEFF = '%s', COWS_SELL_COEFF = '%s'," +
				" FLOUR_SELL_COEFF = '%s', FUR_SELL_COEFF = '%s', HATS_SELL_COEFF = '%s'," +
				" HORSES_SELL_COEFF = '%s', INCENSE_SELL_COEFF = '%s', MEAT_SELL_COEFF = '%s'," +
				" SALT_SELL_COEFF = '%s', SHEEPS_SELL_COEFF = '%s', WHEAT_SELL_COEFF = '%s'"
				, String.valueOf(getBowsBuyCoeff()), String.valueOf(getHelmetsBuyCoeff()), String.valueOf(getShieldsBuyCoeff()),
				String.valueOf(getShipsBuyCoeff()), String.valueOf(getSpearsBuyCoeff()), String.valueOf(getSwordsBuyCoeff()),
				String.valueOf(getCopperBuyCoeff()), String.valueOf(getIronBuyCoeff()), String.valueOf(getPlumbumBuyCoeff()),
				String.valueOf(getStoneBuyCoeff()), String.valueOf(getWoodBuyCoeff()), String.valueOf(getBreadBuyCoeff()),
				String.valueOf(getClothesBuyCoeff()), String.valueOf(getCowsBuyCoeff()), String.valueOf(getFlourBuyCoeff()),
				String.valueOf(getFurBuyCoeff()), String.valueOf(getHatsBuyCoeff()), String.valueOf(getHorsesBuyCoeff()),
				String.valueOf(getIncenseBuyCoeff()), String.valueOf(getMeatBuyCoeff()), String.valueOf(getSaltBuyCoeff()),
				String.valueOf(getSheepsBuyCoeff()), String.valueOf(getWheatBuyCoeff()), String.valueOf(getBowsSellCoeff()),
				String.valueOf(getHelmetsSellCoeff()), String.valueOf(getShieldsSellCoeff()), String.valueOf(getShipsSellCoeff()),
				String.valueOf(getSpearsSellCoeff()), String.valueOf(getSwordsSellCoeff()), String.valueOf(getCopperSellCoeff()),
				String.valueOf(getIronSellCoeff()), String.valueOf(getPlumbumSellCoeff()), String.valueOf(getStoneSellCoeff()),
				String.valueOf(getWoodSellCoeff()), String.valueOf(getBreadSellCoeff()), String.valueOf(getClothesSellCoeff()),
				String.valueOf(getCowsSellCoeff()), String.valueOf(getFlourSellCoeff()), String.valueOf(getFurSellCoeff()),
				String.valueOf(getHatsSellCoeff()), String.valueOf(getHorsesSellCoeff()), String.valueOf(getIncenseSellCoeff()),
				String.valueOf(getMeatSellCoeff()), String.valueOf(getSaltSellCoeff()), String.valueOf(getSheepsSellCoeff()),
				String.valueOf(getWheatSellCoeff()));

		// The full statement is passed to KievanLog.log before it is returned, whatever values it
		// contains.
		KievanLog.log("TradeCoefficients getUpdateString: " + query);
		// Returns the SQL text without running it. The same object produces the same string on
		// each call until a setter changes a field.
		return query;
	}
}
