/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.example.ttouch.pumi.newView;

public class GifView {
}
