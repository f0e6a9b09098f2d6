/*
 * Abstract AppActivity subclass that adds nothing of its own.
 */
package com.lorranix.android;

public abstract class HomeActivity extends AppActivity {
	


}
