/*
 * Empty class with no fields or methods; it declares only its name.
 */
package com.valdafen.autosms.autoreply;

public class SetupActionTab 
{
}
