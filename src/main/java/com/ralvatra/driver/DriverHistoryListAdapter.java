package com.ralvatra.driver;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DriverHistoryListAdapter extends RecyclerView.Adapter<DriverHistoryListAdapter.ViewHolder>
{   
    // Trip history entries shown in the list
    ArrayList<DriverHistoryList> driverlists;
    
    private int hour;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
    
   // Store the context for easy access
    Context context;
    // Pass in the trip history list into the constructor
 public DriverHistoryListAdapter(Context activity,ArrayList<DriverHistoryList> list) {
	
	 context = activity;
	 driverlists = list;
        
    } 
 
   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Get the context and inflate the custom layout
        LayoutInflater inflater = LayoutInflater.from(context);
        
        // Inflate the custom layout
        View v = inflater.inflate(R.layout.driver_list, parent, false);
        
        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }  
  
   // Store references to components in each row to speed up layout
    public class ViewHolder extends RecyclerView.ViewHolder {

       RelativeLayout trip_DetailLayout;
       TextView trip_datetime,trip_Fare,next_TextView;
  
       public ViewHolder(View itemView) {
           super(itemView); 
          
           trip_DetailLayout = (RelativeLayout)itemView.findViewById(R.id.trip_DetailLayout);
           trip_datetime = (TextView)itemView.findViewById(R.id.trip_datetime);
           trip_Fare = (TextView)itemView.findViewById(R.id.trip_Fare);
          
       }
   }	
   
   // Fill a row with the trip date, fare and a click handler opening the trip details
  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) 
  {
	  try {
		  
		String getTrip_date = driverlists.get(position).getTrip_date();
		  
		Date date = dateFormat.parse(getTrip_date);
		 hour = date.getHours();
		  
		String trip_date = displayFormat.format(date);
	    holder.trip_datetime.setText(trip_date);
		
	} catch (ParseException e) {
		e.printStackTrace();
	}
		
      
      holder.trip_Fare.setText(DecimalFomatting(driverlists.get(position).getTotal()));
      
      holder.trip_DetailLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  Intent driver_trip_detail = new Intent(context,DriverTripList.class);
              driver_trip_detail.putExtra("trip_list",driverlists.get(position));
              driver_trip_detail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(driver_trip_detail); 
          }
      });
 }

	 private String DecimalFomatting(String str){
		
		 Float aFloat = new Float(str);
		 DecimalFormat decimalFormat = new DecimalFormat("0.00");
		 return decimalFormat.format(aFloat);
		
		}

// Return the total count of items
 @Override
 public int getItemCount() {
       return driverlists.size();
   }
 
  
 
}
