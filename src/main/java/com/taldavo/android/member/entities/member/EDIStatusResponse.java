package com.taldavo.android.member.entities.member;

public class EDIStatusResponse {
	
	private String eligRequestStatus;
	
	private boolean zeroCostEngagement;
	
	private String engagementCost;
	
	private String costCalculationStatus;
	
	private String eligRequestError;
	
	public EDIStatusResponse() {
		
	}
	
	public String getEligRequestStatus() {
		return eligRequestStatus;
	}
	public void setEligRequestStatus(String eligRequestStatus) {
		this.eligRequestStatus = eligRequestStatus;
	}
	public boolean isZeroCostEngagement() {
		return zeroCostEngagement;
	}
	public void setZeroCostEngagement(boolean zeroCostEngagement) {
		this.zeroCostEngagement = zeroCostEngagement;
	}
	public String getEngagementCost() {
		return engagementCost;
	}
	public void setEngagementCost(String engagementCost) {
		this.engagementCost = engagementCost;
	}
	public String getCostCalculationStatus() {
		return costCalculationStatus;
	}
	public void setCostCalculationStatus(String costCalculationStatus) {
		this.costCalculationStatus = costCalculationStatus;
	}
	public String getEligRequestError() {
		return eligRequestError;
	}
	public void setEligRequestError(String eligRequestError) {
		this.eligRequestError = eligRequestError;
	}
}
