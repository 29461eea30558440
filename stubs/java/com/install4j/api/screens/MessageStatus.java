// Stand-in for the outside installer API's message status, written from its callers in src/.
package com.install4j.api.screens;

public enum MessageStatus {
    ERROR, SUCCESS
}
