package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The code and description every special-transport reply carries; code 0 is success.
 */
@Keep
public class ResponseBase
{
	@SerializedName("code")
	private int code = -1;

	@SerializedName("descr")
	private String descr;

	public int getCode()
	{
		return code;
	}

	public String getDescr()
	{
		return descr;
	}

	public boolean isResultSuccess()
	{
		return code == 0;
	}
}
