package com.dranotia.android;

/**
 * Rest API Manager
 */
class MistNVRestApiManager {
}
