/*
 * Declares an abstract class with no members, usable only as a base class.
 */
package base;

public abstract class BaseModel {
}
