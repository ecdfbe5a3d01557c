package com.wn.retail.jpos113;

import com.wn.retail.jpos113base.utils.StringHelper;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.BeltService113;

/**
 * This base class is for belt services. It caches capabilities and belt state in this class and
 * checks the JavaPOS method preconditions. The device work is left to the abstract doXyz methods.
 */
public abstract class ADSBase0113Belt 
	extends ADSBase0113
	implements BeltService113
{

  /**
   * The class revision reported by specificGetClassRevision is derived from this string.
   */
  public static final String SVN_REVISION =
		    "$Revision: 3859 $";
  
  public static final String SVN_DATE =
	  "$LastChangedDate:: 2010-10-08 12:02:01#$";

// initialize only once when class is loaded
  static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.ADSBaseBelt");

  /**
   * All capability flags stay false until specificOpen fills them from the subclass, and they keep
   * those values until the next open.
   */
  private boolean capAutoStopBackward = false;
  private boolean capAutoStopBackwardItemCount = false;
  private boolean capAutoStopForward = false;
  private boolean capAutoStopForwardItemCount = false;
  private boolean capLightBarrierBackward = false;
  private boolean capLightBarrierForward = false;
  private boolean capMoveBackward = false;
  private boolean capSecurityFlapBackward = false;
  private boolean capSecurityFlapForward = false;
  /**
   * These default to 1 until specificOpen replaces them with the device values. moveBackward and
   * moveForward accept speeds from 1 up to these limits.
   */
  private int  capSpeedStepsBackward = 1;
  private int  capSpeedStepsForward = 1;

  /**
   * Cached auto-stop settings and item counters. They are changed only by the setters and the
   * item-count methods, and are reset on every open.
   */
  private boolean autoStopBackward = false;
  private int  autoStopBackwardDelayTime = 0;
  private int  autoStopBackwardItemCount = 0;
  private boolean autoStopForward = false;
  private int  autoStopForwardDelayTime = 0;
  private int  autoStopForwardItemCount = 0;
  /**
   * Sensor states kept up to date by preStatusUpdateEvent and reset when the device is enabled.
   */
  private boolean lightBarrierBackwardInterrupted = false;
  private boolean lightBarrierForwardInterrupted = false;
  // 3 = stopped
  private int  motionStatus = 3;
  private boolean securityFlapBackwardOpened = false;
  private boolean securityFlapForwardOpened = false;
  
  /**
   * External access. answers the CIM group name 
   * 
   * @see ADSBase0113#specificGetCIMGroupName()
   */
  protected String specificGetCIMGroupName() 
  {return "JavaPOS_Belt";}


  /**
   * External access. answers the CIM-readable name no matter which version of JavaPOS is implemented.
   * @see ADSBase0113#specificGetClassName()
   */
  protected String specificGetClassName() 
  {return "ADSBase0113Belt";}

  
  /**
   * External access. answers the SVN revision number for the actual class.
   * @see ADSBase0113#specificGetClassRevision()
   */
  protected String specificGetClassRevision() 
  {return "" + StringHelper.getVersionFromSVNRevision(SVN_REVISION);}

  
  /**
   * External access. answers the corresponding JavaPOS device category constant (belt). 
   * @see ADSBase0113#specificGetDeviceCategory()
   */
  protected int specificGetDeviceCategory() 
  {return 24;}


  /**
   * External programmatic access. Instantly delegates to internal specific doCheckHealthExternal().
   * @see ADSBase0113#specificCheckHealthExternal()
   */
  protected final String specificCheckHealthExternal() throws JposException 
  {return doCheckHealthExternal();}

  
  /**
   * External programmatic access. Instantly delegates to internal specific doCheckHealthInteractive().
   * @see ADSBase0113#specificCheckHealthInteractive()
   */
  protected final String specificCheckHealthInteractive() throws JposException 
  {return doCheckHealthInteractive();}

  
 /**
   * External programmatic access. Calls and returns from internal specific doCheckHealthInternal().
   * @see ADSBase0113#specificCheckHealthInternal()
   */
  protected final String specificCheckHealthInternal() throws JposException 
  {return doCheckHealthInternal();}

  
  /**
   * External programmatic access. Delegates to internal specific doOpen(), then reads the capabilities
   * and resets the auto stop properties.
   * @see ADSBase0113#specificOpen(String, OSServiceConfiguration)
   */
  protected final void specificOpen (String logicalDeviceName, OSServiceConfiguration ossc) throws JposException 
  {
    // doOpen runs first so the subclass can set up the device before its capabilities are queried.
    // The capabilities are read once here and cached until the next open. The moveX, item-count
    // and auto-stop checks use only these cached values.
    doOpen(logicalDeviceName, ossc);
    capAutoStopBackward = doGetCapAutoStopBackward() ;
    capAutoStopBackwardItemCount= doGetCapAutoStopBackwardItemCount() ;
    capAutoStopForward = doGetCapAutoStopForward() ;
    capAutoStopForwardItemCount = doGetCapAutoStopForwardItemCount() ;
    capLightBarrierBackward = doGetCapLightBarrierBackward() ;
    capLightBarrierForward = doGetCapLightBarrierForward() ;
    capMoveBackward = doGetCapMoveBackward();
    capSecurityFlapBackward = doGetCapSecurityFlapBackward() ;
    capSecurityFlapForward = doGetCapSecurityFlapForward() ;
    capSpeedStepsBackward = doGetCapSpeedStepsBackward() ;
    capSpeedStepsForward = doGetCapSpeedStepsForward() ;
    // The auto-stop settings and item counters start at false/0 on every open, whatever values
    // were set in an earlier session.
    autoStopBackward = false;
    autoStopBackwardDelayTime = 0;
    autoStopBackwardItemCount = 0;
    autoStopForward = false;
    autoStopForwardDelayTime = 0;
    autoStopForwardItemCount = 0;
  }

  
  /**
   * For devices with distinguishable logical & physical device names:
   * dynamic access to the currently open physical device. 
   * @return  the physical device name as answered by doGetPhysicalDeviceName().
   */
  protected final String specificGetPhysicalDeviceName()
  {return doGetPhysicalDeviceName();}


  /**
   * Clears all buffers for this device. This method does nothing and is here only for completeness reason.
   * @see ADSBase0113#specificClearInput()
   */
  protected final void specificClearInput() throws JposException 
  {
	  //NOP
  }

  /**
   * Clears great part of Input Properties. Here in Belt not needed. 
   * @see ADSBase0113#specificClearInputProperties()
   */
  protected final void specificClearInputProperties() throws JposException 
  {
	  //NOP
  }

  /**
   * Clears all buffers for this device. Here in Belt not needed.
   * @see ADSBase0113#specificClearOutput()
   */
  protected final void specificClearOutput() throws JposException 
  {
	  //NOP
  }

  /**
   * The output ID.
   * @see ADSBase0113#specificGetOutputID()
   */
  protected int specificGetOutputID() 
  {return 0;}


protected final boolean specificGetCapCompareFirmwareVersion()
{return doGetCapCompareFirmwareVersion();}
protected final boolean specificGetCapStatisticsReporting()
{return doGetCapStatisticsReporting();}
protected final boolean specificGetCapUpdateFirmware()
{return doGetCapUpdateFirmware();}
protected final boolean specificGetCapUpdateStatistics()
{return doGetCapUpdateStatistics();}


protected final void specificCompareFirmwareVersion(String firmwareFileName, int[] result) throws JposException
{doCompareFirmwareVersion(firmwareFileName, result);}
protected final void specificResetStatistics(String statisticsBuffer) throws JposException
{doResetStatistics(statisticsBuffer);}
protected final void specificRetrieveStatistics(String[] statisticsBuffer) throws JposException
{doRetrieveStatistics(statisticsBuffer);}
protected final void specificUpdateFirmware(String firmwareFileName) throws JposException
{doUpdateFirmware(firmwareFileName);}
protected final void specificUpdateStatistics(String statisticsBuffer) throws JposException
{doUpdateStatistics(statisticsBuffer);}


  /**
   * Closes this device. Instantly delegates to internal specific doClose().
   * @see ADSBase0113#specificClose()
   */
  protected final void specificClose() throws JposException 
  {doClose();}
  
  /**
   * @see ADSBase0113#specificClaim(int)
   */
  protected final void specificClaim(int timeout) throws JposException
  {doClaim(timeout);}

  /**
   * Turns the claim state off for this device (exclusive use of the device).
   * Instantly delegates to internal specific doRelease().
   * @see ADSBase0113#specificRelease()
   */
  protected final void specificRelease() throws JposException 
  {doRelease();}
  
  /**
   * Sets the specified enabled state for this device. Here in Belt: Reset internal private variables and 
   * reflect this behaviour on this ADS level and on specific level if enabling.
   * @see ADSBase0113#specificSetDeviceEnabled(boolean)
   */
  protected final void specificSetDeviceEnabled ( boolean deviceEnabled )
    throws JposException 
  {
    // On enable, the sensor flags and motionStatus are reset before doSetDeviceEnabled(true) is
    // called. Any status processed while that call runs therefore overrides the reset instead of
    // being lost. On disable, the cached values are left as they are.
    if ( deviceEnabled )
    {
      lightBarrierBackwardInterrupted = false;
      lightBarrierForwardInterrupted = false;
      // A freshly enabled belt always reports motion status 3 (stopped) until an event or
      // internalSetMotionStatus changes it.
      motionStatus = 3;
      securityFlapBackwardOpened = false;
      securityFlapForwardOpened = false;

      // The subclass is enabled only after the cached state has been reset, so the reset values
      // are what it starts from.
      doSetDeviceEnabled ( true );
    }

    else
    {
      doSetDeviceEnabled ( false );
    }

  }//specificSetDeviceEnabled

  /**
   * On devices with a data event: toggles the JavaPOS data event state for this device. Does nothing here.
   * @see ADSBase0113#specificSetDataEventEnabled(boolean)
   */
  protected final void specificSetDataEventEnabled(boolean dataEventEnabled) throws JposException 
  {/* no data events in belt */}
  

  /**
   * A DirectIO method, too specific to use frequently, but is always instantly delegated to this place.
   * Instantly delegates to internal specific doDirectIO().
   * @see ADSBase0113#specificDirectIO(int, int[], Object)
   */
  protected final void specificDirectIO ( int command, int[] data, Object object )
    throws JposException 
  {
  	// Command, data and object are passed to the subclass unchanged and without validation.
  	doDirectIO(command, data, object);
  }

  /**
   * External access. Instantly delegates to internal specific doGetCapPowerReporting().
   * @return if and which power reporting can be done
   */
  protected int specificGetCapPowerReporting() 
  {return doGetCapPowerReporting();}
  
  
  /**
   * External access. Instantly delegates to internal specific doGetDeviceServiceDescription().
   * @see ADSBase0113#specificGetDeviceServiceDescription()
   */
  protected String specificGetDeviceServiceDescription() 
  {return doGetDeviceServiceDescription();}
  

  /**
   * External access. Instantly delegates to internal specific doGetDeviceServiceVersion().
   * @see ADSBase0113#specificGetDeviceServiceVersion()
   */
  protected int specificGetDeviceServiceVersion() 
  {return doGetDeviceServiceVersion();}

  
  /**
   * External access. Instantly delegates to internal specific doGetPhysicalDeviceDescription().
   * @see ADSBase0113#specificGetPhysicalDeviceDescription()
   */
  protected String specificGetPhysicalDeviceDescription() 
  {return doGetPhysicalDeviceDescription();}


  /** internal Method to set the private variable motionStatus (valid values 1..5) */
  protected final void internalSetMotionStatus(int mS)
  {
  	// Only the values 1 to 5 are accepted. Any other value is logged and ignored, and the previous
  	// motionStatus is kept.
  	if (  (mS != 1)
  			&& (mS != 2)
  			&& (mS != 3)
  			&& (mS != 4)
  			&& (mS != 5)
  	   )
  	{
  		logger.warn("internalSetMotionStatus(): WARNING - illegal value of motionStatus ");
  	}
  	else
  	{
  		motionStatus=mS;
   		if ( debug ) System.out.println("******************************** internalSetMotionStatus(): motionStatus = " + motionStatus);
  	}
  	
  }
  
	/** internal method to get the private variable motionStatus */
	protected int internalGetMotionStatus()
	{return motionStatus;}
  

  //-----------------------------------------------------------
    
  protected void doSetPowerState(int ps) throws JposException
  {
    // The ps argument is ignored, so every request ends in the online state. Any JposException
    // from setPowerState is passed to traceAndThrowJposException.
    try
    {
      // always reports the online power state (2001)
      setPowerState( JposConst.JPOS_PS_ONLINE );
    }
    catch ( JposException je )
    {
      // The exception from setPowerState is handed to traceAndThrowJposException together with the
      // method prefix used for tracing.
      traceAndThrowJposException( je, "doSetPowerState(): " );
    }
  }//doSetPowerState

  

  //-----------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------

  
  /**
   * @see jpos.services.BeltService113#moveBackward(int)
   */
  public final void moveBackward(int speed) throws JposException 
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "moveBackward(speed=" + speed + ") called" );
      }

      // The open, claim and enable checks run before the parameter checks. A call on a disabled
      // device therefore fails there whatever its arguments are.
      checkOpenedClaimedEnabled ( true, true, true );

      // The speed must lie between 1 and capSpeedStepsBackward. For example, with 3 steps, speeds
      // 1, 2 and 3 pass, while 0 and 4 fail. The speed is checked before capMoveBackward, so a bad
      // speed on a belt without backward motion reports the speed error.
      if ( speed < 1 || speed > capSpeedStepsBackward )
      {
        throw new JposException ( JposConst.JPOS_E_ILLEGAL, "invalid parameter 'speed'" );
      }

      // The move is refused before doMoveBackward is ever called when the belt cannot move
      // backward.
      if ( ! capMoveBackward)
      {
      	throw new JposException ( JposConst.JPOS_E_ILLEGAL, "capMoveBackward is false" );
      }
      
      doMoveBackward(speed);
      
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "moveBackward() returns" );
      }
    }//try

    catch ( JposException je )
    {
      // Both the precondition failures and the exceptions from doMoveBackward end up here.
      traceAndThrowJposException( je, "moveBackward(): " );
    }
  }//moveBackward

  
  /**
   * @see jpos.services.BeltService113#moveForward(int)
   */
  public final void moveForward(int speed) throws JposException 
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "moveForward(speed=" + speed + ") called" );
      }
      
      checkOpenedClaimedEnabled ( true, true, true );

      // The speed must lie between 1 and capSpeedStepsForward. Forward motion has no capability
      // flag, so only the speed is checked.
      if ( speed < 1 || speed > capSpeedStepsForward )
      {
        throw new JposException ( JposConst.JPOS_E_ILLEGAL, "invalid parameter 'speed'" );
      }
      
      doMoveForward(speed);
      
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "moveForward() returns" );
      }
    }//try

    catch ( JposException je )
    {
      traceAndThrowJposException( je, "moveForward(): " );
    }
  }//moveForward

  
  /**
   * @see jpos.services.BeltService113#resetBelt()
   */
  public final void resetBelt() throws JposException 
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "resetBelt() called" );
      }
      
      checkOpenedClaimedEnabled ( true, true, true );

      doResetBelt();
      
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "resetBelt() returns" );
      }

    }//try

    catch ( JposException je )
    {
      // Only the state checks precede doResetBelt. The cached counters and motionStatus are not
      // changed by this method.
      traceAndThrowJposException( je, "resetBelt(): " );
    }
  }//resetBelt
  

  /**
   * @see jpos.services.BeltService113#stopBelt()
   */
  public final void stopBelt() throws JposException 
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "stopBelt() called" );
      }
      
      checkOpenedClaimedEnabled ( true, true, true );

      doStopBelt();
      
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "stopBelt() returns" );
      }
    }//try

    catch ( JposException je )
    {
      // Only the state checks precede doStopBelt. motionStatus is not set here and changes only
      // through events or internalSetMotionStatus.
      traceAndThrowJposException( je, "stopBelt(): " );
    }
  }//stopBelt


  /**
   * @see jpos.services.BeltService113#adjustItemCount(int, int)
   */
  public final void adjustItemCount(int direction, int count) throws JposException 
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "adjustItemCount(direction=" + direction + ", count=" + count + ") called");
      }
      
      // The state checks come first, then the direction and capability checks. doAdjustItemCount
      // is reached only when all of them pass.
      checkOpenedClaimedEnabled ( true, true, true );

      // direction: 1 = backward, 2 = forward
      if (   (direction != 1)
          && (direction != 2))
      {
      	throw new JposException ( JposConst.JPOS_E_ILLEGAL, "invalid parameter 'direction'" );
      }
      if ( direction == 1)
      {
      	if (! capAutoStopBackwardItemCount)
      	{
          throw new JposException ( JposConst.JPOS_E_ILLEGAL, "capAutoStopBackwardItemCount is false" );      		
      	}
      }
      if ( direction == 2)
      {
      	if (! capAutoStopForwardItemCount)
      	{
          throw new JposException ( JposConst.JPOS_E_ILLEGAL, "capAutoStopForwardItemCount is false" );      		
      	}
      }
      
      // This throws only when neither direction supports item counts. In that case the
      // per-direction check above has already thrown for directions 1 and 2.
      if (! (capAutoStopBackwardItemCount || capAutoStopForwardItemCount))
      	{
          throw new JposException ( JposConst.JPOS_E_ILLEGAL, "capAutoStopBackwardItemCount and capAutoStopForwardItemCount are false" );      		
      	}
      
      // The cached counter is updated only after doAdjustItemCount returns. If the device call
      // throws, the counter keeps its old value.
      doAdjustItemCount(direction, count);

      // count is not range-checked and may be negative. For example, a counter of 5 adjusted by -2
      // becomes 3. The int sum wraps on overflow.
      if (   ( direction == 1)
            && (capAutoStopBackwardItemCount)
    	) 
			autoStopBackwardItemCount=autoStopBackwardItemCount + count;

      if (   ( direction == 2)
          && (capAutoStopForwardItemCount)
  		) 
			autoStopForwardItemCount=autoStopForwardItemCount + count;
      
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "adjustItemCount() returns" );
      }
    }//try

    catch ( JposException je )
    {
      traceAndThrowJposException( je, "adjustItemCount(): " );
    }
  }//adjustItemCount


  /**
   * @see jpos.services.BeltService113#resetItemCount(int)
   */
  public final void resetItemCount(int direction) throws JposException
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "resetItemCount(direction=" + direction + ") called" );
      }
      
      // The same direction and capability rules apply as for adjustItemCount.
      checkOpenedClaimedEnabled ( true, true, true );

      // direction: 1 = backward, 2 = forward
      if (   (direction != 1)
          && (direction != 2))
      {
      	throw new JposException ( JposConst.JPOS_E_ILLEGAL, "invalid parameter 'direction'" );
      }

      if ( direction == 1)
      {
      	if (! capAutoStopBackwardItemCount)
      	{
          throw new JposException ( JposConst.JPOS_E_ILLEGAL, "capAutoStopBackwardItemCount is false" );      		
      	}
      }
      if ( direction == 2)
      {
      	if (! capAutoStopForwardItemCount)
      	{
          throw new JposException ( JposConst.JPOS_E_ILLEGAL, "capAutoStopForwardItemCount is false" );      		
      	}
      }
      
      // The cached counter is cleared only after doResetItemCount succeeds. A failed reset leaves
      // the old count in place.
      doResetItemCount(direction);

      if ( 	( direction == 1)
      		&& (capAutoStopBackwardItemCount)
      		)
			autoStopBackwardItemCount=0;

      if ( 	( direction == 2)
      		&& (capAutoStopForwardItemCount)
      		)
			autoStopForwardItemCount=0;
      
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "resetItemCount() returns" );
      }
    }//try

    catch ( JposException je )
    {
      traceAndThrowJposException( je, "resetItemCount(): " );
    }
  }//resetItemCount

    
  //-----------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------

  
  /* (non-Javadoc)
     * @see jpos.services.BeltService113#getCapAutoStopBackward()
     */
  public final boolean getCapAutoStopBackward() throws JposException
  {
    return getBooleanProperty("CapAutoStopBackward", capAutoStopBackward, true, false, false);
  }//getCapAutoStopBackward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapAutoStopBackwardItemCount()
   */
  public final boolean getCapAutoStopBackwardItemCount() throws JposException
  {
    return getBooleanProperty("CapAutoStopBackwardItemCount", capAutoStopBackwardItemCount, true, false, false);
  }//getCapAutoStopBackwardItemCount

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapAutoStopForward()
   */
  public final boolean getCapAutoStopForward() throws JposException
  {
    return getBooleanProperty("CapAutoStopForward", capAutoStopForward, true, false, false);
  }//getCapAutoStopForward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapAutoStopForwardItemCount()
   */
  public final boolean getCapAutoStopForwardItemCount() throws JposException
  {
    return getBooleanProperty("CapAutoStopForwardItemCount", capAutoStopForwardItemCount, true, false, false);
  }//getCapAutoStopForwardItemCount

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapLightBarrierBackward()
   */
  public final boolean getCapLightBarrierBackward() throws JposException
  {
    return getBooleanProperty("CapLightBarrierBackward", capLightBarrierBackward, true, false, false);
  }//getCapLightBarrierBackward
			  
			  
  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapLightBarrierForward()
   */
  public final boolean getCapLightBarrierForward() throws JposException
  {
    return getBooleanProperty("CapLightBarrierForward", capLightBarrierForward, true, false, false);
  }//getCapLightBarrierForward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapMoveBackward()
   */
  public final boolean getCapMoveBackward() throws JposException
  {
    return getBooleanProperty("CapMoveBackward", capMoveBackward, true, false, false);
  }//getCapMoveBackward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapSecurityFlapBackward()
   */
  public final boolean getCapSecurityFlapBackward() throws JposException
  {
    return getBooleanProperty("CapSecurityFlapBackward", capSecurityFlapBackward, true, false, false);
  }//getCapSecurityFlapBackward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapSecurityFlapForward()
   */
  public final boolean getCapSecurityFlapForward() throws JposException
  {
    return getBooleanProperty("CapSecurityFlapForward", capSecurityFlapForward, true, false, false);
  }//getCapSecurityFlapForward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapSpeedStepsBackward()
   */
  public final int getCapSpeedStepsBackward() throws JposException
  {
    return getIntProperty("CapSpeedStepsBackward", capSpeedStepsBackward, true, false, false);
  }//getCapSpeedStepsBackward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getCapSpeedStepsForward()
   */
  public final int getCapSpeedStepsForward() throws JposException
  {
    return getIntProperty("CapSpeedStepsForward", capSpeedStepsForward, true, false, false);
  }//getCapSpeedStepsForward

    
  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getAutoStopBackward()
   */
  public final boolean getAutoStopBackward() throws JposException
  {
  	// JavaPOS property is initialized to false - prepare this behaviour before delegating
  	if ( capAutoStopBackward )
  		return getBooleanProperty("AutoStopBackward", autoStopBackward, true, false, false);
  	else return false;
  }//getAutoStopBackward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getAutoStopBackwardDelayTime()
   */
  public final int getAutoStopBackwardDelayTime() throws JposException
  {
    return getIntProperty("AutoStopBackwardDelayTime", autoStopBackwardDelayTime, true, false, false);
  }//getAutoStopBackwardDelayTime

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getAutoStopBackwardItemCount()
   */
  public final int getAutoStopBackwardItemCount() throws JposException
  {
    // This returns the counter kept by adjustItemCount and resetItemCount, not a value read from
    // the device.
    return getIntProperty("AutoStopBackwardItemCount", autoStopBackwardItemCount, true, false, false);
  }//getAutoStopBackwardItemCount

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getAutoStopForward()
   */
  public final boolean getAutoStopForward() throws JposException
  {
  	// JavaPOS property is initialized to false - prepare this behaviour before delegating
  	if ( capAutoStopForward )
  		return getBooleanProperty("AutoStopForward", autoStopForward, true, false, false);
  	else return false;
  }//getAutoStopForward

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getAutoStopForwardDelayTime()
   */
  public final int getAutoStopForwardDelayTime() throws JposException
  {
    return getIntProperty("AutoStopForwardDelayTime", autoStopForwardDelayTime, true, false, false);
  }//getAutoStopForwardDelayTime

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getAutoStopForwardItemCount()
   */
  public final int getAutoStopForwardItemCount() throws JposException
  {
    return getIntProperty("AutoStopForwardItemCount", autoStopForwardItemCount, true, false, false);
  }//getAutoStopForwardItemCount


  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getLightBarrierBackwardInterrupted()
   */
  public final boolean getLightBarrierBackwardInterrupted() throws JposException
  {
  	// JavaPOS property is initialized to false - prepare this behaviour before delegating
  	if ( capLightBarrierBackward )
  		return getBooleanProperty("LightBarrierBackwardInterrupted", lightBarrierBackwardInterrupted, true, true, true);
  	else return false;
  }//getLightBarrierBackwardInterrupted

  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getLightBarrierForwardInterrupted()
   */
  public final boolean getLightBarrierForwardInterrupted() throws JposException
  {
  	// JavaPOS property is initialized to false - prepare this behaviour before delegating
  	if ( capLightBarrierForward )
  		return getBooleanProperty("LightBarrierForwardInterrupted", lightBarrierForwardInterrupted, true, true, true);
  	else return false;
  }//getLightBarrierForwardInterrupted


  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getMotionStatus()
   */
  public final int getMotionStatus() throws JposException
  {
    // These flags match the sensor getters (true, true, true), not the capability and auto-stop
    // getters (true, false, false).
    return getIntProperty("MotionStatus", motionStatus, true, true, true);
  }//getMotionStatus

  /**
   * When capSecurityFlapBackward is false, false is returned without calling getBooleanProperty.
   * The true/true/true flags apply only when the capability exists.
   */
  public final boolean getSecurityFlapBackwardOpened() throws JposException
  {
  	// JavaPOS property is initialized to false - prepare this behaviour before delegating
  	if ( capSecurityFlapBackward )
  		return getBooleanProperty("SecurityFlapBackwardOpened", securityFlapBackwardOpened, true, true, true);
  	else return false;
  }//getSecurityFlapBackwardOpened


  /* (non-Javadoc)
   * @see jpos.services.BeltService113#getSecurityFlapForwardOpened()
   */
  public final boolean getSecurityFlapForwardOpened() throws JposException
  {
  	// JavaPOS property is initialized to false - prepare this behaviour before delegating
  	if ( capSecurityFlapForward )
  		return getBooleanProperty("SecurityFlapForwardOpened", securityFlapForwardOpened, true, true, true);
  	else return false;
  }//getSecurityFlapForwardOpened


  //-----------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------
  
  
  /**
   * @see jpos.services.BeltService113#setAutoStopBackward(boolean)
   */
  public final void setAutoStopBackward(boolean autoStop) throws JposException 
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "setAutoStopBackward(" + autoStop + ") called");
      }
      
      // Unlike the move and item-count methods, this passes false for the last two checks.
      checkOpenedClaimedEnabled ( true, false, false );

      // When the capability is missing, the flag is forced to false before the exception is
      // thrown, so the property can never read true on such a device.
      if ( capAutoStopBackward )
        this.autoStopBackward = autoStop;
      else 
      	{
        this.autoStopBackward = false;
        throw new JposException ( JposConst.JPOS_E_ILLEGAL, "setAutoStopBackward illegal: capAutoStopBackward is false" );      	
      	}

      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "setAutoStopBackward() returns" );
      }

    }//try

    catch ( JposException je )
    {
      traceAndThrowJposException( je, "setAutoStopBackward(): " );
    }

  }//setAutoStopBackward


  
  /* (non-Javadoc)
   * @see jpos.services.BeltService113#setAutoStopBackwardDelayTime(int)
   */
  public final void setAutoStopBackwardDelayTime(int delayTime) throws JposException
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "setAutoStopBackwardDelayTime(" + delayTime + ") called" );
      }
      
      checkOpenedClaimedEnabled ( true, false, false );

      // take over new value for later use
      if (capAutoStopBackward)
        this.autoStopBackwardDelayTime = delayTime;

      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "setAutoStopBackwardDelayTime() returns" );
      }
    }//try

    catch ( JposException je )
    {
      traceAndThrowJposException( je, "setAutoStopBackwardDelayTime(): " );
    }
    
  }//setAutoStopBackwardDelayTime

  
  
  /**
   * @see jpos.services.BeltService113#setAutoStopForward(boolean)
   */
  public final void setAutoStopForward(boolean autoStop) throws JposException 
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "setAutoStopForward(" + autoStop + ") called" );
      }
      
      checkOpenedClaimedEnabled ( true, false, false );

      // The value is only cached here and is not forwarded to the device in this class. Without
      // the capability, the flag is forced to false before the exception is thrown.
      if ( capAutoStopForward )
        this.autoStopForward = autoStop;
      else 
      	{
        this.autoStopForward = false;
        throw new JposException ( JposConst.JPOS_E_ILLEGAL, "setAutoStopForward illegal: capAutoStopForward is false" );      	
      	}

      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "setAutoStopForward() returns" );
      }

    }//try

    catch ( JposException je )
    {
      traceAndThrowJposException( je, "setAutoStopForward(): " );
    }

  }//setAutoStopForward


  
  /* (non-Javadoc)
   * @see jpos.services.BeltService113#setAutoStopForwardDelayTime(int)
   */
  public final void setAutoStopForwardDelayTime(int delayTime) throws JposException
  {
    try
    {
      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "setAutoStopForwardDelayTime(" + delayTime + ") called" );
      }
      
      checkOpenedClaimedEnabled ( true, false, false );

      // take over new value for later use
      if (capAutoStopForward)
        this.autoStopForwardDelayTime = delayTime;

      if ( traceUserMethodIsOn() )
      {
        traceUserMethod( "setAutoStopForwardDelayTime() returns" );
      }
    }//try

    catch ( JposException je )
    {
      traceAndThrowJposException( je, "setAutoStopForwardDelayTime(): " );
    }
    
  }//setAutoStopForwardDelayTime

  
 
  /********************************************************************************************************
   * Methods started with 'doXyz' were called from 'specific' methods 
   * but these methods are left to be implemented in the specific device service.
   ********************************************************************************************************/
  
  protected abstract String doGetDeviceServiceDescription();
  protected abstract int doGetDeviceServiceVersion();
	protected abstract String doGetPhysicalDeviceDescription();
	protected abstract String doGetPhysicalDeviceName();
  protected abstract String doCheckHealthExternal() throws JposException;
  protected abstract String doCheckHealthInteractive() throws JposException; 
  protected abstract String doCheckHealthInternal() throws JposException; 
  protected abstract void doOpen(String logicalDeviceName, OSServiceConfiguration ossc) throws JposException;
  protected abstract void doClaim(int timeout) throws JposException;
  protected abstract void doSetDeviceEnabled(boolean deviceEnabled) throws JposException;
  protected abstract void doRelease() throws JposException;
  protected abstract void doClose() throws JposException;
  protected abstract void doDirectIO(int command, int[] data, Object obj) throws JposException;
  protected abstract int doGetCapPowerReporting();
  protected abstract int doGetCapSpeedStepsForward();
  protected abstract int doGetCapSpeedStepsBackward();
  protected abstract boolean doGetCapSecurityFlapForward();
  protected abstract boolean doGetCapSecurityFlapBackward();
  protected abstract boolean doGetCapMoveBackward();
  protected abstract boolean doGetCapLightBarrierForward();
  protected abstract boolean doGetCapLightBarrierBackward();
  protected abstract boolean doGetCapAutoStopBackwardItemCount();
  protected abstract boolean doGetCapAutoStopForwardItemCount();
  protected abstract boolean doGetCapAutoStopForward();
  /**
   * The capability getters are called only from specificOpen, right after doOpen, and their
   * results are cached there.
   */
  protected abstract boolean doGetCapAutoStopBackward();

  protected abstract void doAdjustItemCount(int direction, int count) throws JposException;
  protected abstract void doMoveBackward(int speed) throws JposException;
  protected abstract void doMoveForward(int speed) throws JposException;
  protected abstract void doResetBelt() throws JposException;
  protected abstract void doResetItemCount(int direction) throws JposException;
  /**
   * The doXyz device methods run only after the public methods have checked the state, the
   * parameters and the cached capabilities.
   */
  protected abstract void doStopBelt() throws JposException;

	protected abstract void doCompareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;
	protected abstract boolean doGetCapCompareFirmwareVersion();
	protected abstract boolean doGetCapStatisticsReporting();
	protected abstract boolean doGetCapUpdateFirmware();
  protected abstract boolean doGetCapUpdateStatistics();
	protected abstract void doResetStatistics(String statisticsBuffer) throws JposException;
	protected abstract void doRetrieveStatistics(String[] statisticsBuffer) throws JposException;
	protected abstract void doUpdateFirmware(String firmwareFileName) throws JposException;
	protected abstract void doUpdateStatistics(String statisticsBuffer) throws JposException;

	
  /*****************************************************************************************************
   * JavaPOS Event handling methods
   *****************************************************************************************************/

  /**
   * Pre evaluation of status changes to update the internal properties
   * (motion status, security flap and light barrier states).
   * 
   * @param se StatusUpdateEvent
   * @param additionalData application dependent information (DSD)
   */
  protected final void preStatusUpdateEvent(StatusUpdateEvent se, Object additionalData)
  {
  	// This debug output runs before the try block.
  	if (debug)  System.out.println("ADSBaseBelt(preStatusUpdateEvent): SUE = " +getAsString_BeltSUEs(se.getStatus()));
  	// The checks are independent ifs, not else-ifs, so a status could match more than one block.
  	// Each code from 11 to 24 is listed only once, so at most one block runs. Status 13 has no
  	// block and leaves every property unchanged.
  	try
  	{
      // these internal events are only to update internal properties

  		// motor fuse defect (16) or motor overheating (15)
  		if ((se.getStatus() == 16) || (se.getStatus() == 15))
  		{	
  			// Statuses 15 and 16 set motionStatus to 5, and it stays 5 until another status here,
  			// internalSetMotionStatus, or re-enabling changes it.
  			motionStatus=5;
   		}
  		
  		// timeout stop (14) or auto stop (11)
  		if ((se.getStatus() == 14) || (se.getStatus() == 11))
  		{	
  			// Timeout stop (14) and auto stop (11) both set motionStatus back to 3. Emergency stop
  			// (12) and the forward flap (23) set 4 instead.
  			motionStatus=3;
   		}
  		
  		// emergency stop
  		if ((se.getStatus() == 12))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Emergency Button pressed or Motor Lock Flag locked!");
  			
  			motionStatus=4;
  		}

  		// security flap forward opened
  		if ((se.getStatus() == 23))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Security Flap Forward opened !");
  			
  			this.securityFlapForwardOpened = true;
  	  		// Opening the forward flap (23) also sets motionStatus to 4. Opening the backward flap
  	  		// (21) changes only the flap flag.
  	  		motionStatus=4;
  		}
  		if ( debug ) System.out.println("******************************** preStatusUpdateEvent(): motionStatus = " + motionStatus);
  		
    	// security flap forward closed
    	if (((se.getStatus() == 24)))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Security Flap Forward closed !");
  			// Closing the forward flap clears only the flag. motionStatus stays as it was until
  			// another event changes it.
  			this.securityFlapForwardOpened = false;
  	   	}
  		
  		// light barrier forward interrupted
  		if ((se.getStatus() == 19))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Light Barrier Forward interrupted !");
  			// Light-barrier events update only their flags and never touch motionStatus.
  			this.lightBarrierForwardInterrupted = true;
  	   	}
  		// light barrier forward ok
  		if ((se.getStatus() == 20))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Light Barrier Forward ok !");
  			this.lightBarrierForwardInterrupted = false;
  	   	}
  		// security flap backward opened
  		if ((se.getStatus() == 21))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Security Flap Backward opened !");
  			this.securityFlapBackwardOpened = true;
  	   	}
  		// security flap backward closed
  		if ((se.getStatus() == 22))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Security Flap Backward closed !");
  			this.securityFlapBackwardOpened = false;
  	   	}
  		// light barrier backward interrupted
  		if ((se.getStatus() == 17))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Light Barrier Backward interrupted !");
  			this.lightBarrierBackwardInterrupted = true;
  	   	}
  		// light barrier backward ok
  		if ((se.getStatus() == 18))
  		{	
  			if (debug) System.out.println("ADSBaseBelt(preStatusUpdateEvent): Light Barrier Backward ok !");
  			this.lightBarrierBackwardInterrupted = false;
  	   	}
  	}//try

  	catch ( Throwable t )
  	{
  		// Any Throwable is logged and swallowed, so a failure while updating the cached properties
  		// never stops event delivery.
  		logger.warn( "preStatusUpdateEvent(): WARNING - cannot update properties (Exception): %s", t.getMessage() );
  	}

  }//preStatusUpdateEvent

  
  /**
   * puts monitoring entries for belt status events and delegates known events to super.
   * @see ADSBase0113#putEvent(JposEvent,Object)
   */  
  protected final void putEvent(JposEvent e, Object additionalData) {
  	// Only StatusUpdateEvent and DirectIOEvent are forwarded to super. The two branches differ
  	// because status updates are filtered by code, while DirectIO events are not.
  	if ( e instanceof StatusUpdateEvent )
  	{
  		int s = ((StatusUpdateEvent)e).getStatus();
  		// The symbolic name is logged before the switch, so unknown codes also appear in the log
  		// as plain numbers.
  		logger.debug( "putEvent(): for StatusUpdateEvent (%s) called", getAsString_BeltSUEs(s) );
  		
  		switch (s)  // handled & non-handled events (events sorted by mask sequence)
  		{
  			// vendor events
  			case 11:                         // stopped automatically by a reached auto stop-criterion (time or counted items).
  	  		// Cases 11 to 24 fall through on purpose, so every belt status reaches super.putEvent
  	  		// below. Each monitoring entry is guarded by its own "s == N" test, so only the entry
  	  		// for the actual status is added. Without those guards, status 11 would add fourteen
  	  		// entries. If a case is reordered or removed, the guards and the fall-through must
  	  		// stay together.
  	  		if (s == 11) addMonitoringEntry (3, s, 0, "belt stopped automatically", "");
  	  			// no break, put this event to event queue as well
  			case 12:                   // emergency button pressed.
  	  		if (s == 12) addMonitoringEntry (3, s, 0, "belt stopped for ermergency condition", "");
  	  			// no break, put this event to event queue as well
  			case 13:                      // safety circuit firing.
  	  		if (s == 13) addMonitoringEntry (3, s, 0, "belt stopped for safety reasons", "");
  	  			// no break, put this event to event queue as well
  			case 14:                     // automatically stopped for an action timeout (may be caused by hardware like jammed product).
  	  		if (s == 14) addMonitoringEntry (3, s, 0, "belt stopped due to hardware timeout", "");
  	  			// no break, put this event to event queue as well
  			case 15:                // Motor charged too high current size.
  	  		if (s == 15) addMonitoringEntry (3, s, 0, "belt stopped due to motor overheating", "");
  	  			// no break, put this event to event queue as well
  			case 16:                // Error at motor safety fuse.
  	  		if (s == 16) addMonitoringEntry (3, s, 0, "belt stopped due to a defective fuse", "");
  	  			// no break, put this event to event queue as well
  			case 17:       // Light barrier for backward direction was interrupted.
  	  		if (s == 17) addMonitoringEntry (3, s, 0, "light barrier in backward direction is interrupted", "");
  	  			// no break, put this event to event queue as well
  			case 18:                // Light barrier for backward direction was re-established.
  	  		if (s == 18) addMonitoringEntry (3, s, 0, "light barrier in backward direction is no more interrupted", "");
  	  			// no break, put this event to event queue as well
  			case 19:        // Light barrier for forward direction was interrupted.
  	  		if (s == 19) addMonitoringEntry (3, s, 0, "light barrier in forward direction is interrupted", "");
  	  			// no break, put this event to event queue as well
  			case 20:                 // Light barrier for forward direction was re-established.
  	  		if (s == 20) addMonitoringEntry (3, s, 0, "light barrier in forward direction is no more interrupted", "");
  	  			// no break, put this event to event queue as well			    
  			case 21:            // Security flap on back side opened.
  	  		if (s == 21) addMonitoringEntry (3, s, 0, "security flap in backward direction is opened", "");
  	  			// no break, put this event to event queue as well
  			case 22:            // Security flap on back side closed.
  	  		if (s == 22) addMonitoringEntry (3, s, 0, "security flap in backward direction is closed", "");
  	  			// no break, put this event to event queue as well
  			case 23:             // Security flap on front side opened.
  	  		if (s == 23) addMonitoringEntry (3, s, 0, "security flap in forward direction is opened", "");
  	  			// no break, put this event to event queue as well
  			case 24:             // Security flap on front side closed.
  	  		if (s == 24) addMonitoringEntry (3, s, 0, "security flap in forward direction is closed", "");
  	  			// no break, put this event to event queue as well

  	  		// trace events only here, events prepared in preStatusUpdateEvent() are delegated in super
  	  		if ( debug ) System.out.println("ADSBaseBelt(putEvent): SUE = " +getAsString_BeltSUEs(s));

  	  		// Every status from 11 to 24 arrives here exactly once, after at most one monitoring
  	  		// entry. The break below keeps belt statuses out of the power-state cases.
  	  		super.putEvent(e, additionalData);
  	  		break;

  			// === J P O S    P O W E R    R E P O R T I N G ===
  			case 2001:  // Power state: ONLINE
  			// Power-state statuses go to super without a monitoring entry. This differs from the
  			// belt statuses, which always get one first.
  			case 2002:  // Power state: OFF
  			case 2003:  // Power state: OFFLINE
  			case 2004:  // Power state: OFF/OFFLINE

  				super.putEvent(e, additionalData);
  				break;

  			// Unknown status codes are only logged and are never passed to super, so the
  			// application does not receive them. A new belt status therefore needs its own case
  			// above.
  			default:
  				logger.warn( "putEvent(): WARNING - unknown StatusUpdateEvent (s=%d) ignored", s );
  				break;
  		} // switch
  		// This line is reached for every status update, including the unknown ones ignored above.
  		logger.debug( "putEvent(): for StatusUpdateEvent returned" );
  	} // one time event handling
  	else if ( e instanceof DirectIOEvent )
  	{
  		logger.debug( "putEvent(): for DirectIOEvent called" );
  		// handling might be done with and inside super only!
  		super.putEvent(e, additionalData);
  		logger.debug( "putEvent(): for DirectIOEvent returned" );
  	}
  	else
  	{
  		// Events other than StatusUpdateEvent and DirectIOEvent are dropped here after a warning
  		// and are not queued.
  		logger.warn( "putEvent(): WARNING - invalid Event ignored" );
  	}
  } // putEvent


  /****************************************************************************************************
   * Public Helper Methods
   ****************************************************************************************************/

  /**
   * Public helper for symbolic names of the status update events in BeltService.
   * @return the event as symbolic String. Unknown events will be answered as signed integer number.
   */
  public String getAsString_BeltSUEs(int s)
  {
  	// Codes not listed here come back as their decimal text. For example, 99 gives "99" and -1
  	// gives "-1". The log and debug output in this class rely on this for unknown statuses.
  	switch (s)
  	{
  		// === vendor specific events
  		case 11:                              // stopped automatically by a reached auto stop-criterion (time or counted items).
  			return "BELT_SUE_AUTO_STOP"; 
  		case 12:                         // emergency button pressed.
  			return "BELT_SUE_EMERGENCY_STOP";
  		case 13:                            // safety circuit firing.	
  			return "BELT_SUE_SAFETY_STOP";  
  		case 14:                     // automatically stopped for an action timeout (may be caused by hardware like jammed product).
  			return "BELT_SUE_TIMEOUT_STOP";
  		case 15:                // Motor charged too high current size.
  			return "BELT_SUE_MOTOR_OVERHEATING";
  		case 16:                // Error at motor safety fuse.
  			return "BELT_SUE_MOTOR_FUSE_DEFECT";
  		case 17:       // Light barrier for backward direction was interrupted.
  			return "BELT_SUE_LIGHT_BARRIER_BACKWARD_INTERRUPTED";
  		case 18:                // Light barrier for backward direction was re-established.           		
  			return "BELT_SUE_LIGHT_BARRIER_BACKWARD_OK";
  		case 19:        // Light barrier for forward direction was interrupted.
  			return "BELT_SUE_LIGHT_BARRIER_FORWARD_INTERRUPTED";
  		case 20:                 // Light barrier for forward direction was re-established.
  			return "BELT_SUE_LIGHT_BARRIER_FORWARD_OK";
  		case 21:            // Security flap on back side opened.
  			return "BELT_SUE_SECURITY_FLAP_BACKWARD_OPENED";
  		case 22:            // Security flap on back side closed.
  			return "BELT_SUE_SECURITY_FLAP_BACKWARD_CLOSED";
  		case 23:             // Security flap on front side opened.
  			return "BELT_SUE_SECURITY_FLAP_FORWARD_OPENED";
  		case 24:             // Security flap on front side closed.
  			return "BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED";

  		// === J P O S    P O W E R    R E P O R T I N G ===
  		case 2001:       // Power state: ONLINE
  			return "JPOS_SUE_POWER_ONLINE";
  		case 2002:          // Power state: OFF
  			return "JPOS_SUE_POWER_OFF";
  		case 2003:      // Power state: OFFLINE
  			return "JPOS_SUE_POWER_OFFLINE";
  		case 2004:  // Power state: OFF/OFFLINE
  			return "JPOS_SUE_POWER_OFF_OFFLINE";

  		default:
  			return ""+s;
  	}
  }//getAsString_BeltSUEs

}//class ADSBase0113Belt
