package com.elmetia.core;

import com.elmetia.forum.Identifiable;

import org.json.JSONObject;

public class EventMessage implements Identifiable
{
    public boolean success = true;
    public int type;
    public Object params;

    @Override
    public String getId()
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("what", type);
            jobj.put("success", success);
            if (params instanceof Identifiable)
            {
                jobj.put("params", new JSONObject(((Identifiable) params).getId()));
            }
        }
        catch (Exception e)
        {
        }

        return jobj.toString();
    }
}
