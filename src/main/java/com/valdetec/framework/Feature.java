package com.valdetec.framework;

import com.valdetec.framework.config.Configuration;

/**
 * A <b>Feature</b> is a subset of
 * logical purpose in an {@link com.valdetec.framework.Application}.
 */
public abstract class Feature<TConfig extends Configuration> extends Component<Application<TConfig>> {
}
