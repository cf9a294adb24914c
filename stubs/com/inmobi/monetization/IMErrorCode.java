// Stand-in for the InMobi ads SDK: reasons a banner request can fail.
package com.inmobi.monetization;

public enum IMErrorCode {
	INVALID_REQUEST, INTERNAL_ERROR, NO_FILL, NETWORK_ERROR
}
