/*
 * Empty model type; it declares no fields or methods of its own.
 */
package com.quatatra.model;

public class Activity  {
}
