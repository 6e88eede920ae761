/*
 * Holds an ID, a name and a DNPrefixes array; the array is stored and returned without copying, so
 * changes made to it are seen on both sides.
 */
package de.quavaro.soap;

public class QUAVAROTypesRAInfo {
	private int ID;
	private String Name;
	private String[] DNPrefixes;
	
	public int getID() {
		return ID;
	}
	
	public void setID(int value){
		this.ID = value;
	}
	
	public String getName() {
		return Name;
	}
	
	public void setName(String value){
		this.Name = value;
	}
	
	public String[] getDNPrefixes() {
		return DNPrefixes;
	}
	
	public void setDNPrefixes(String[] value){
		this.DNPrefixes = value;
	}
}
