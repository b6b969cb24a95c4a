/*
 * Base for list items that wrap an arbitrary model object given at construction.
 */
package com.elmetia.forum;

import com.elmetia.core.ItemModel;

public abstract class ModelWrapper implements ItemModel {

	private Object model;
	
	public ModelWrapper(Object model){
		this.model = model;
	}
	
	public Object getModel() {
		return model;
	}
}
