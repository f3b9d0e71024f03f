/*
 * Inherits everything from BaseApplication and adds no members of its own.
 */
package cyralix.ccsh;

import base.BaseApplication;

public class MyApplication extends BaseApplication
{
	
}
