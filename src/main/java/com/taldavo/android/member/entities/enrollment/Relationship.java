package com.taldavo.android.member.entities.enrollment;

/**
 * This is the type of relationship that a dependent can have with a Primary Subscriber.
 * Validation rules may exist around this field.
 */
public class Relationship
{
	/**
	 * This is the value that will be returned in reports.
	 */
	private Integer warehouseValue;
	
	/**
	 * This is the name that will displayed in the app.
	 */
	private String displayName;
	
	/**
	 * Constructs this with the proper field.
	 * @param warehouseValue
	 * @param displayName
	 */
	public Relationship(Integer warehouseValue, String displayName)
	{
		super();
		this.warehouseValue = warehouseValue;
		this.displayName = displayName;
	}

	/**
	 * This is a boxed Integer and may be null. Compare it with equals, not ==, because identity is
	 * shared only for small cached values.
	 */
	public Integer getWarehouseValue() {
		return warehouseValue;
	}

	/**
	 * Sets warehouseValue, the value that isValidRelationshipCode in InstallationConfiguration
	 * matches codes against.
	 */
	public void setKey(Integer warehouseValue) {
		this.warehouseValue = warehouseValue;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}	
}
