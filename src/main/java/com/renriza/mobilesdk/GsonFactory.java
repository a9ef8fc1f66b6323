package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

class GsonFactory
{
   static Gson getGson()
   {
      // Excludes fields without @Expose, so only annotated fields of model classes are read or
      // written.
      return createGson(true);
   }
   
   static Gson createGson(boolean exposeOnly)
   {
      //exposeOnly instructs gson to exclude fields that do not have the @Expose annotation
      return exposeOnly ? new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(Date.class, new DateTypeAdapter()).create() :
                          new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
   }
   
}
