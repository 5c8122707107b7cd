/*
 * Stand-in: replaces ReverseGeoCodeResult of the Baidu map SDK (com.baidu.mapapi). Empty.
 */
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
}
