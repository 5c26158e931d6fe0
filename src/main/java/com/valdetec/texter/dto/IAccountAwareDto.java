/*
 * Lets a record expose and replace the account id it belongs to.
 */
package com.valdetec.texter.dto;

public interface IAccountAwareDto {

	long getAccountId();

	void setAccountId(long id);
}
