/*
 * Stand-in for Firebase Cloud Messaging's message: Hub reads nothing from it.
 */
package com.google.firebase.messaging;

public class RemoteMessage {}
