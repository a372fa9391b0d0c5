/*
 * Maps command numbers to handler methods found on Spring beans, builds the parameter object for a
 * command and invokes its handler. Spring calls setApplicationContext first. afterPropertiesSet
 * then scans beans annotated with Extension for public methods annotated with Command, fills the
 * command table and only after that publishes the static instance. A handler receives the player
 * id and the decoded parameter, plus the channel when the method is marked UnLogin; getParamObj
 * relies on that layout by instantiating the type of the second parameter.
 */
package com.server;

import com.game.params.IProtocol;
import com.game.params.RelayProtocol;
import com.server.anotation.Command;
import com.server.anotation.Extension;
import com.server.anotation.UnLogin;
import com.server.util.ServerLogger;

import io.netty.channel.Channel;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class ExtensionManager implements ApplicationContextAware, InitializingBean {

    /**
     * Filled during afterPropertiesSet and only read after that; it is a plain HashMap, so reads
     * from many threads rely on it no longer changing.
     */
    private Map<Integer, CommandObject> commands = new HashMap<Integer, CommandObject>();
    /**
     * Stays null until afterPropertiesSet finishes, so getInstance called earlier returns null.
     */
    private static ExtensionManager instance = null;
    private ApplicationContext applicationContext;
    private LogoutHandler logoutHandler;

    private ExtensionManager() {

    }

    public Object getParamObj(int cmd) {
        // Relay frames have no handler in the table, so each one gets a fresh RelayProtocol.
        if (cmd == RelayProtocol.RELAY_CMD) {
            return new RelayProtocol();
        }
        CommandObject commandObject = commands.get(cmd);
        if (commandObject == null) {
            return null;
        }
        try {
            // Index 1 is the message parameter in the (playerId, param[, channel]) layout. A
            // handler with fewer parameters, or a type without an accessible no-argument
            // constructor, ends in the catch and yields null.
            Class<?> classType = commandObject.method.getParameterTypes()[1];
            if (IProtocol.class.isAssignableFrom(classType)) {
                return classType.newInstance();
            } else {
                return null;
            }
        } catch (Exception e) {
            ServerLogger.err(e, "Get Cmd Param Object err!" + cmd);
            return null;
        }
    }

    private void initWithSpring() {
      Map<String,Object> values= applicationContext.getBeansWithAnnotation(Extension.class);
      for(Object service : values.values()){
          Class<?> classType = service.getClass();
          // getMethods returns public methods only, including inherited ones.
          for(Method method : classType.getMethods()){
              Command commandAnnot = method.getAnnotation(Command.class);
              if(commandAnnot != null){
                  int cmd = commandAnnot.value();
                  // Two Command methods with the same number, whether on one bean or on different
                  // beans, stop startup with an exception.
                  if(commands.containsKey(cmd)){
                      throw new RuntimeException("Found Same Extension Method:"+cmd);
                  }
                  commands.put(cmd, new CommandObject(service,method));
              }
          }
      }
    }

    public static ExtensionManager getInstance() {
        return instance;
    }


    public CommandObject getCmd(int cmd) {
        return commands.get(cmd);
    }

    public Object execCommand(int playerId, int cmd, Object param) {
        Channel channel = SessionManager.getInstance().getChannel(playerId);
        if (channel == null || !channel.isActive()) {
            return null;
        }
        return execCommand(channel, playerId, cmd, param);
    }

    public Object execCommand(Channel channel, int playerId, int cmd, Object param) {
        try {
            CommandObject commandObject = commands.get(cmd);
            if (commandObject == null) {
                ServerLogger.warn("no such command", cmd, playerId);
                return null;
            }
            Annotation anno = commandObject.method.getAnnotation(UnLogin.class);
            // Methods without UnLogin refuse player id 0, which is what SessionManager.getPlayerId
            // reports for a channel with no player set.
            if (anno == null && playerId == 0) {
                ServerLogger.warn("Need login." + cmd);
                return null;
            }
            Object[] objects;
            if (anno != null) {
                objects = new Object[]{playerId, param, channel};
            } else {
                objects = new Object[]{playerId, param};
            }

            if (channel != null) {
                // Commands for the same channel run one at a time, because each invocation holds
                // that channel's monitor.
                synchronized (channel) {
                    return commandObject.invoke(objects);
                }
            } else {
                return commandObject.invoke(objects);
            }
        } catch (Exception e) {
            // Handler exceptions arrive wrapped in InvocationTargetException and are only logged;
            // the caller gets null, the same as for a missing command.
            ServerLogger.err(e, String.format("Command:%d,PlayerId:%d error!", cmd, playerId));
        }
        return null;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        initWithSpring();
        instance = this;
    }

    public class CommandObject {
        private Object owner;
        private Method method;

        public CommandObject(Object owner, Method method) {
            this.owner = owner;
            this.method = method;
        }

        public Object invoke(Object[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            return this.method.invoke(owner, args);
        }

        public Method getMethod() {
            return method;
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        // The logout handler is looked up here, so handleLogout works only after Spring has set
        // the context.
        this.logoutHandler = applicationContext.getBean(LogoutHandler.class);
    }

    public void handleLogout(int playerId) {
        this.logoutHandler.handleLogout(playerId);
    }
}
