// Stand-in for idx.payment.PaymentParser, an outside library no registry serves: reads the fund-data
// reply ({"data":{"entries":[...],"records":[...]}}) and the withdrawal reply with Gson.
package idx.payment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentParser
{
	/** Dates in the replies: "yyyy-MM-dd", any time part after it is ignored. */
	public static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/** One cash transfer: transferDate is the reply's text, parsedTransferDate is filled by callers. */
	public static class PaymentEntry
	{
		public String transferDate;
		public transient Date parsedTransferDate;
		public double amount;
		public String bankAccount;
		public String bankName;
		public String description;
	}

	/** A withdrawal date slot: taxType 1..3 is T+1..T+3, date its "yyyy-MM-dd" text. */
	public static class TaxRecord
	{
		public int taxType;
		public String date;
		public transient Date parsedDate;
	}

	public static class PaymentData
	{
		public PaymentEntry[] entries;
		public TaxRecord[] records;
	}

	public static class PaymentResponse
	{
		public PaymentData data;
		/** records by taxType (index 1..3), filled by parsePaymentResponse. */
		public transient TaxRecord[] recordSlots = new TaxRecord[4];
	}

	/** The withdrawal reply: status below 0 is a failure told by message; entries is the new list. */
	public static class ApiResponse
	{
		public int status;
		public String message;
		public PaymentEntry[] entries;
	}

	/** Returns null when the reply is not such JSON. Records whose date does not parse are dropped. */
	public static PaymentResponse parsePaymentResponse(String json)
	{
		PaymentResponse response;
		try
		{
			response = new Gson().fromJson(json, PaymentResponse.class);
		}
		catch (JsonParseException e)
		{
			return null;
		}
		if (response == null)
			return null;
		response.recordSlots = new TaxRecord[4];
		if (response.data != null && response.data.records != null)
		{
			List<TaxRecord> kept = new ArrayList<>();
			for (TaxRecord record : response.data.records)
			{
				if (record == null || record.date == null)
					continue;
				try
				{
					synchronized (ISO_DATE_FORMAT)
					{
						record.parsedDate = ISO_DATE_FORMAT.parse(record.date);
					}
				}
				catch (ParseException e)
				{
					continue;
				}
				kept.add(record);
				if (record.taxType > 0 && record.taxType < response.recordSlots.length)
					response.recordSlots[record.taxType] = record;
			}
			response.data.records = kept.toArray(new TaxRecord[0]);
		}
		return response;
	}
}
