package com.taldavo.android.member.entities.quickconnect;

import android.graphics.Bitmap;

/**
 * 
 * Quickconnect Branding. 
 *
 */
public class Branding {

	/**
	 * Branding string for startup view.
	 */
	private String startupView;
	
	private int anonWrapUpTimeout;
	
	private int providersListTimeout;

	private int pollingInterval;

	private boolean forceWifiVidyoConnectivity;
	
	private boolean openConsumerAccess;
	
	private String qcHeaderText;
	
	private String qcSubheaderText;
	
	private int numOfTiles;
	
	private Tile[] tiles;
	
	private Bitmap logo;
	
	

	public void reset() {

		startupView = "";
		anonWrapUpTimeout = 0;
		providersListTimeout = 0;
		pollingInterval = 0;
		forceWifiVidyoConnectivity = false;
		openConsumerAccess = false;
		qcHeaderText = "";
		qcSubheaderText = "";
		numOfTiles = 0;
		tiles =null;
		logo = null;
	
	}

	public String getStartupView() {
		return startupView;
	}

	public void setStartupView(String startupView) {
		this.startupView = startupView;
	}

	public int getAnonWrapUpTimeout() {
		return anonWrapUpTimeout;
	}

	public void setAnonWrapUpTimeout(int anonWrapUpTimeout) {
		this.anonWrapUpTimeout = anonWrapUpTimeout;
	}

	public int getProvidersListTimeout() {
		return providersListTimeout;
	}

	public void setProvidersListTimeout(int providersListTimeout) {
		this.providersListTimeout = providersListTimeout;
	}

	public int getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public boolean isForceWifiVidyoConnectivity() {
		return forceWifiVidyoConnectivity;
	}

	public void setForceWifiVidyoConnectivity(boolean forceWifiVidyoConnectivity) {
		this.forceWifiVidyoConnectivity = forceWifiVidyoConnectivity;
	}

	public boolean isOpenConsumerAccess() {
		return openConsumerAccess;
	}

	public void setOpenConsumerAccess(boolean openConsumerAccess) {
		this.openConsumerAccess = openConsumerAccess;
	}

	public String getQcHeaderText() {
		return qcHeaderText;
	}

	public void setQcHeaderText(String qcHeaderText) {
		this.qcHeaderText = qcHeaderText;
	}

	public String getQcSubheaderText() {
		return qcSubheaderText;
	}

	public void setQcSubheaderText(String qcSubheaderText) {
		this.qcSubheaderText = qcSubheaderText;
	}

	public int getNumOfTiles() {
		return numOfTiles;
	}

	public void setNumOfTiles(int numOfTiles) {
		this.numOfTiles = numOfTiles;
		tiles = new Tile[numOfTiles];
	}

	public Tile[] getTiles() {
		return tiles;
	}

	public void setTiles(Tile[] tiles) {
		this.tiles = tiles;
	}
	
	public Bitmap getLogo() {
		return logo;
	}

	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}

	/*
	 * Call this method whenever a new tile need to be added
	 */
	public void addTile(int index, String providerType, String displayName) {

		Tile tile = new Tile(providerType, displayName);
		tiles[index] = tile;

	} 

}
