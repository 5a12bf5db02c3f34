/*
 * Holds three Cell slots. Each is created on its first get and returned as that same instance on
 * every later call.
 */
package com.garvavo.kievanrus.models;

public class SaveSelectedUserResourcesInAddToolbar {
	private Cell FirstCell;
	private Cell SecondCell;
	private Cell ThirdCell;
	
	public SaveSelectedUserResourcesInAddToolbar(){}
	
	public Cell getFirstCell(){
		if(FirstCell == null){
			FirstCell = new Cell();
		}
		return FirstCell;
	}
	
	public Cell getSecondCell(){
		if(SecondCell == null){
			SecondCell = new Cell();
		}
		return SecondCell;
	}
	
	public Cell getThirdCell(){
		if(ThirdCell == null){
			ThirdCell = new Cell();
		}
		return ThirdCell;
	}
}
