/*
 * Opens Netty client connections for the wire-level protocol and wraps each one in a DfwlpClient.
 * newClient reads the "wlp"-prefixed entries of a property map (version, host, port, locale,
 * handlers and credentials). It then asks findChannel for a reusable channel, which yields null,
 * so newChannel builds a bootstrap and connects, falling back to the host's other addresses. The
 * NIO or OIO channel factory, the execution handler and the base pipeline factory are created
 * lazily under a lock on this instance and shared by every later connection. addClient records
 * channels for getClient lookups and for stop, which closes them before releasing those shared
 * resources.
 */
package com.qualabex.wlp.impl;

import com.qualabex.wlp.Client;
import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.ClientRuntimeException;
import com.qualabex.wlp.CloseNotificationHandler;
import com.qualabex.wlp.RequestHandler;
import com.qualabex.wlp.Version;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;
import org.jboss.netty.logging.InternalLoggerFactory;
import org.jboss.netty.logging.Slf4JLoggerFactory;
import org.slf4j.Logger;

public class WLPImpl
{
	/**
	 * Each factory is created on first use by newChannel; the fields are volatile so the unlocked
	 * first check of the double-checked creation sees a fully built factory.
	 */
	private volatile ChannelFactory mClientChannelFactoryNIO = null;
	private volatile ChannelFactory mClientChannelFactoryOIO = null;
	/**
	 * Holds every channel passed to addClient so that stop can close them all at once.
	 */
	private ChannelGroup mChannelGroup;
	private volatile ChannelPipelineFactory mPipelineFactoryBase = null;
	/**
	 * Keyed by Netty channel id; putIfAbsent in addClient keeps at most one client per channel.
	 */
	private final ConcurrentMap<Integer, DfwlpClient> mClients;
	private volatile ExecutionHandler mExecutionHandler;
	protected Logger mLogger;
	/**
	 * Static, so ids are unique across all instances; access is guarded by the lock on
	 * WLPImpl.class.
	 */
	private static long mClientId = 0;
	/**
	 * Maps upper-cased option names to Netty bootstrap option names, so a property key of
	 * "tcpNoDelay" or "TCPNODELAY" both resolve to "tcpNoDelay".
	 */
	private volatile Map<String, String> mNettyKeys = null;

	public WLPImpl(Logger logger)
	{
		logger.debug("WLPImpl() Entered");
		mLogger = logger;
		// Use Slf4J for Netty's internal logging
		InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
		//Tracks all Client Channels
		mChannelGroup = new DefaultChannelGroup("DF.WireLevelProtocol.Java.Channels");
		// Clients associated with this instance, keyed by channel id.
		mClients = new ConcurrentHashMap<Integer, DfwlpClient>();
		
		mNettyKeys = new HashMap<String, String>();
		mNettyKeys.put("BUFFERFACTORY", "bufferFactory");
		mNettyKeys.put("CONNECTTIMEOUTMILLIS", "connectTimeoutMillis");
		mNettyKeys.put("PIPELINEFACTORY", "pipelineFactory");
		mNettyKeys.put("REMOTEADDRESS", "remoteAddress");
		mNettyKeys.put("LOCALADDRESS", "localAddress");
		mNettyKeys.put("KEEPALIVE", "keepAlive");
		mNettyKeys.put("REUSEADDRESS", "reuseAddress");
		mNettyKeys.put("SOLINGER", "soLinger");
		mNettyKeys.put("TCPNODELAY", "tcpNoDelay");
		mNettyKeys.put("RECEIVEBUFFERSIZE", "receiveBufferSize");
		mNettyKeys.put("SENDBUFFERSIZE", "sendBufferSize");
		mNettyKeys.put("TRAFFICCLASS", "trafficClass");
		mNettyKeys.put("WRITEBUFFERHIGHWATERMARK", "writeBufferHighWaterMark");
		mNettyKeys.put("WRITEBUFFERLOWWATERMARK", "writeBufferLowWaterMark");
		mNettyKeys.put("WRITESPINCOUNT", "writeSpinCount");
		mNettyKeys.put("RECEIVEBUFFERSIZEPREDICTOR", "receiveBufferSizePredictor");
		mNettyKeys.put("RECEIVEBUFFERSIZEPREDICTORFACTORY", "receiveBufferSizePredictorFactory");

		mLogger.debug("WLPImpl() Exiting");
	}

	public void addClient(Channel channel, DfwlpClient client)
	{
		// putIfAbsent is atomic, so of two concurrent registrations for one channel id exactly one
		// wins; the loser throws before its channel reaches the group.
		Object oldValue = mClients.putIfAbsent(channel.getId(), client);
		if(null != oldValue)
		{
			throw new IllegalStateException("Channel " + channel.getId() + " already as an associated client.");
		}
		mChannelGroup.add(channel);
	}

	private Channel findChannel(Version version, InetSocketAddress peer, Map<String, Object> props)
	{
		Channel channel = null;

		mLogger.debug("findChannel(): Entered");
		
		do
		{
			// The loop body runs once; for versions other than VERSION_BASE a wlpShareConn key is
			// rejected, and the result stays null so newClient always opens a new channel.
			if(Version.VERSION_BASE != version && props.containsKey("wlpShareConn"))
				throw new IllegalArgumentException("wlpShareConn option is currently not supported.");
			
			// Since currently Channel reuse is not possible, we will always return channel = null
			break;
		}while(true);

		if(null == channel)
			mLogger.debug("findChannel(): Exiting with Channel null");

		return(channel);
	}

	public DfwlpClient getClient(Channel channel, AbstractPacket packet)
	{
		// Lookup uses only the channel id; returns null if no client was registered for that
		// channel.
		return(mClients.get(channel.getId()));
	}
	public long getNextClientId()
	{
		long id;
		synchronized(WLPImpl.class)
		{
			// Wraps after Long.MAX_VALUE back to 0, so the following id is 1 and 0 is never handed
			// out.
			if(Long.MAX_VALUE == mClientId)
				mClientId = 0L;
			id = ++mClientId;
		}
		return(id);
	}

	@SuppressWarnings("deprecation")
	private Channel newChannel(Version version, InetSocketAddress peer, Map<String, Object> props)
	{
		Channel channel = null;
		ChannelFactory channelFactory = null;
		ChannelPipelineFactory pipelineFactory = null;
		boolean useNIO = false;
		Object optNIO = null;
		ClientBootstrap bootstrap = null;
		ChannelFuture cf = null;
		String optName = null;
		RuntimeException connectFailure = null;

		try
		{
			mLogger.debug("newChannel(): Entered");
			// wlpNIO may be a Boolean or a String; a String is parsed by Boolean.parseBoolean, so
			// anything but "true" in any case selects OIO, as does an absent key.
			optNIO = props.get("wlpNIO");
			if(null != optNIO)
			{
				if(optNIO instanceof Boolean)
				{
					useNIO = (Boolean)optNIO;
				}
				else if(optNIO instanceof String)
				{
					useNIO = Boolean.parseBoolean((String)optNIO);
				}
				else
				{
					throw new IllegalArgumentException("The wlpNIO option expects a boolean value.");
				}
			}
			
			if(useNIO)
			{
				// Double-checked creation: the unlocked read avoids locking once the factory
				// exists, the locked re-read stops two threads from each building one.
				if (null == (channelFactory = mClientChannelFactoryNIO))
				{
					synchronized (this)
					{
						if (null == (channelFactory = mClientChannelFactoryNIO))
						{
							mClientChannelFactoryNIO = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
							channelFactory = mClientChannelFactoryNIO;
						}
					}
				}
			}
			else
			{
				if (null == (channelFactory = mClientChannelFactoryOIO))
				{
					synchronized (this)
					{
						if (null == (channelFactory = mClientChannelFactoryOIO))
						{
							mClientChannelFactoryOIO = new OioClientSocketChannelFactory(Executors.newCachedThreadPool());
							channelFactory = mClientChannelFactoryOIO;
						}
					}
				}
			}
			
			pipelineFactory = selectPipelineFactory(version, props);
			
			bootstrap = new ClientBootstrap(channelFactory);
			bootstrap.setPipelineFactory(pipelineFactory);
			//Set default connection options
			bootstrap.setOption(mNettyKeys.get("CONNECTTIMEOUTMILLIS"), 10000);
			bootstrap.setOption(mNettyKeys.get("KEEPALIVE"), true);
			bootstrap.setOption(mNettyKeys.get("TCPNODELAY"), true);
		
			for(String wlpOptName : props.keySet())
			{
				// Keys starting with "wlp" and longer than three characters are this class's own
				// settings and are never passed to Netty.
				if(3 < wlpOptName.length() && wlpOptName.substring(0,3).equalsIgnoreCase("wlp"))
					continue;
				
				// Names not in the table are tried with a "child." prefix removed, e.g.
				// "child.tcpNoDelay" becomes "TCPNODELAY", resolves to "tcpNoDelay" and is set as
				// "child.tcpNoDelay"; a name still unknown is passed to Netty verbatim.
				optName = mNettyKeys.get(wlpOptName.toUpperCase());
				if(null == optName)
				{
					if(6 < wlpOptName.length() && wlpOptName.substring(0,6).equalsIgnoreCase("child."))
					{
						optName = mNettyKeys.get(wlpOptName.substring(6).toUpperCase());
						if(null != optName)
							optName = "child." + optName;
					}
					if(null == optName)
						optName = wlpOptName; // Try with Options directly
				}
				bootstrap.setOption(optName, props.get(wlpOptName));
			}
			// Logs the host name when the address could not be resolved, otherwise the numeric IP
			// address.
			mLogger.info("Connecting to - {}:{}", (peer.isUnresolved() ? peer.getHostName() : peer.getAddress().getHostAddress()), peer.getPort());
			
			cf = bootstrap.connect(peer);
			cf.awaitUninterruptibly();
			if(false == cf.isSuccess())
			{
				// The first failure is kept so it can be thrown if no alternative address connects
				// either.
				connectFailure = new ClientRuntimeException("Failed to connect to the peer.", cf.getCause());
				try
				{
					mLogger.debug("Failed - {}:{} - {}", new Object[]{peer.getHostName(), peer.getPort(), connectFailure.getMessage()});
					// Trying to connect to all possible IP addresses
					for(InetAddress addr : InetAddress.getAllByName(peer.getHostName()))
					{
						InetSocketAddress addrss = new InetSocketAddress(addr, peer.getPort());
						if(peer.equals(addrss))
							continue;
						

						mLogger.info("Connecting to - {}:{}", addr.getHostAddress(), peer.getPort());
						cf = bootstrap.connect(addrss);
						cf.awaitUninterruptibly();
						if(!cf.isSuccess())
						{
							mLogger.debug("{}:{} - {}", new Object[]{addrss.getHostName(), addrss.getPort(), cf.getCause().getMessage()});
						}
						else
						{
							break;
						}
					}
				}
				catch(UnknownHostException e)
				{
				}
				// If resolution threw UnknownHostException or every address failed, cf still holds
				// a failed future and the first failure is rethrown.
				if(false == cf.isSuccess())
				{
					throw(connectFailure);
				}
			}
			// cf is the future of whichever attempt succeeded, the original peer or a fallback
			// address.
			channel = cf.getChannel();
			mLogger.debug("newChannel(): Exiting with Channel {}", channel.getId());
			return(channel);
		}
		finally
		{
			// Clearing locals in finally does not affect the channel already chosen for return.
			channelFactory = null;
			pipelineFactory = null;
			bootstrap = null;
			cf = null;
			optName = null;
			connectFailure = null;
		}
	}
	public Client newClient(Map<String, Object> props) throws ClientRequestException
	{
		InetSocketAddress peer = null;
		Client client = null;
		boolean channelCreated = false;
		Channel channel = null;
		String host = null;
		// Defaults when the properties omit them: port 21037, host "localhost" and
		// Version.VERSION_CURRENT.
		int port = 21037;
		Version version = Version.VERSION_CURRENT;
		Object obj = null;

		try
		{
			mLogger.debug("newClient(): Entered");

			if(null != (obj = props.get("wlpVersion")))
			{
				if(obj instanceof Version)
					version = (Version)obj;
				else
					throw new IllegalArgumentException("Expected protocol Version, found " + obj);
			}


			if(null != (obj = props.get("wlpHost")))
			{
				if(obj instanceof String)
					host = (String)obj;
				else
					throw new IllegalArgumentException("Expected host name, found " + obj);
			}
			else
				host = "localhost";
			if(null != (obj = props.get("wlpPort")))
			{
				// A non-numeric port string makes Integer.valueOf throw NumberFormatException.
				if(obj instanceof String)
					port = Integer.valueOf((String)obj);
				else if(obj instanceof Integer)
					port = (Integer)obj;
				else
					throw new IllegalArgumentException("Expected port, found " + obj);
			}

			// The constructor tries to resolve the host; a port outside 0 to 65535 throws
			// IllegalArgumentException.
			peer = new InetSocketAddress(host, port);

			channel = findChannel(version, peer, props);
			if(null == channel)
			{
				channel = newChannel(version, peer, props);
				channelCreated = true;
			}

			// channelCreated is true whenever newChannel supplied the channel, which is every time
			// findChannel returns null.
			client = new DfwlpClient(this, version, channel, channelCreated);

			// These values are cast without checks, so a property of the wrong type throws
			// ClassCastException.
			if(null != (obj = props.get("wlpLocale")))
				((DfwlpClient)client).setLocale((String)obj);

			if(null != (obj = props.get("wlpCloseHandler")))
				client.setCloseHandler((CloseNotificationHandler)obj);

			if(null != (obj = props.get("wlpRequestHandler")))
				client.setRequestHandler((RequestHandler)obj);

			// The client logs in only when wlpUser is set; a missing wlpPass sends a null
			// password.
			if(null != props.get("wlpUser"))
			{
				String username = (String)props.get("wlpUser");
				String password = null;
				if(props.containsKey("wlpPass"))
				    password = (String)props.get("wlpPass");
				client.connect(username, password);
			}
			mLogger.debug("newClient(): Exiting with Client {}", client);
			return(client);
		}
		finally
		{
			peer = null;
 			client = null;
 			channel = null;
 			host = null;
 			obj = null;
 			version = null;
		}
	}

	private ChannelPipelineFactory selectPipelineFactory(Version version, Map<String, Object> props)
	{
		ChannelPipelineFactory pipelineFactory = null;
		Object obj = null;
		int executorThreads = 16;
		long executorThreadsTimeOut = 5;

		try
		{
			if(Version.VERSION_BASE == version)
			{
				// The thread-count options are read only while no execution handler exists; values
				// passed on later calls are ignored once it is built.
				if(null == mExecutionHandler)
				{
					if(null != (obj = props.get("wlpExecutorThreads")))
					{
						if(obj instanceof String)
							executorThreads = Integer.valueOf((String)obj);
						else if(obj instanceof Integer)
							executorThreads = (Integer)obj;
						else
							throw new IllegalArgumentException("Expected wlpExecutorThreads, found " + obj);
					}
					if(null != (obj = props.get("wlpExecutorThreadsTimeOut")))
					{
						// A Long timeout is narrowed with intValue, and a String is parsed as an
						// int.
						if(obj instanceof String)
							executorThreadsTimeOut = Integer.valueOf((String)obj);
						else if(obj instanceof Integer)
							executorThreadsTimeOut = (Integer)obj;
						else if(obj instanceof Long)
							executorThreadsTimeOut = ((Long)obj).intValue();
						else
							throw new IllegalArgumentException("Expected wlpExecutorThreadsTimeOut, found " + obj);
					}
					synchronized(this)
					{
						if(null == mExecutionHandler)
						{
							// The two 0L arguments are the per-channel and total memory limits of
							// Netty's MemoryAwareThreadPoolExecutor, where 0 disables the limit;
							// idle threads end after the timeout in seconds.
							Executor threadPoolExecutor = new MemoryAwareThreadPoolExecutor(executorThreads, 0L, 0L, executorThreadsTimeOut, TimeUnit.SECONDS);
							mExecutionHandler = new ExecutionHandler(threadPoolExecutor);
						}
					}
				} // execHandler
				
				// Since only versions of Version.VERSION_BASE is implemented, default pipeline factory is specific to this version
				if(null == (pipelineFactory = mPipelineFactoryBase))
				{
					synchronized(this)
					{
						if(null == mPipelineFactoryBase)
							mPipelineFactoryBase = new DfwlpPipelineFactoryBase(this, mExecutionHandler);
					}
					pipelineFactory = mPipelineFactoryBase;						
				}
			}
			else
				throw new IllegalArgumentException("Version '" + version.toString() + "' is not supported.");

			return(pipelineFactory);
		}
		finally
		{
			// Clearing the local in finally leaves the returned factory unchanged.
			pipelineFactory = null;
		}
	}

	public void stop()
	{
		// Channels are closed and awaited first so the factories' thread pools and the execution
		// handler's executor are released only after the channels stop using them.
		ChannelGroupFuture future = mChannelGroup.close();
		future.awaitUninterruptibly();

		if(null != mClientChannelFactoryNIO)
			mClientChannelFactoryNIO.releaseExternalResources();
		if(null != mClientChannelFactoryOIO)
			mClientChannelFactoryOIO.releaseExternalResources();
		if(null != mExecutionHandler)
			mExecutionHandler.releaseExternalResources();
	}
}
