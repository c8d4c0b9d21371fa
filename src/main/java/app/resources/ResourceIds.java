package app.resources;

public abstract class ResourceIds {

	public static final int splashLayout = 2131361842;
}
