/*
 * Abstract class that adds no members of its own to BaseModel.
 */
package app.core;

import base.BaseModel;

public abstract class AppBase extends BaseModel {

}
